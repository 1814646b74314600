// Stand-in for AMap Navi SDK's com.amap.api.navi.AMapNavi (the navigation engine, a native library
// in the real SDK). It has no road data: initialisation succeeds, a drive route from the first start
// to the first end point is reported as calculated (route id 0), and startNavi/stopNavi report the
// start and keep the state. Callbacks go to the listeners on the main looper, as the real engine's do.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private boolean navigating;
    private boolean paused;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        handler.post(() -> {
            if (listeners.contains(listener)) listener.onInitNaviSuccess();
        });
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** The route strategy code for the given preferences (bits as in the real SDK). */
    public int strategyConvert(boolean congestion, boolean avoidSpeed, boolean avoidCost, boolean hightSpeed, boolean multipleRoute) {
        int strategy = multipleRoute ? 10 : 0;
        if (congestion) strategy += 2;
        if (avoidSpeed) strategy += 1;
        if (avoidCost) strategy += 4;
        if (hightSpeed) strategy += 8;
        return strategy;
    }

    /**
     * Waypoints and strategy are ignored here; the real engine plans through the waypoints with
     * that strategy.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        final boolean ok = from != null && !from.isEmpty() && to != null && !to.isEmpty();
        handler.post(() -> {
            for (AMapNaviListener listener : new ArrayList<>(listeners)) {
                if (ok) listener.onCalculateRouteSuccess(new int[]{0});
                else listener.onCalculateRouteFailure(1);
            }
        });
        return ok;
    }

    public boolean startNavi(int naviType) {
        navigating = true;
        paused = false;
        for (AMapNaviListener listener : new ArrayList<>(listeners)) listener.onStartNavi(naviType);
        return true;
    }

    public void pauseNavi() {
        paused = navigating;
    }

    public void resumeNavi() {
        paused = false;
    }

    public void stopNavi() {
        navigating = false;
        paused = false;
    }

    public boolean isNavigating() {
        return navigating && !paused;
    }

    public void destroy() {
        stopNavi();
        listeners.clear();
        synchronized (AMapNavi.class) {
            if (instance == this) instance = null;
        }
    }
}
