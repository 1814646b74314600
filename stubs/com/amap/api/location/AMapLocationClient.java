// Stand-in for AMap Location SDK's com.amap.api.location.AMapLocationClient. The real client asks
// AMap's location service for a fix; this one reports the position given by the system property
// "fenxiao.location" ("lat,lng", default 39.908823,116.397470) with the address in
// "fenxiao.location.address" (default empty). Fixes are delivered on the main looper: one per
// startLocation() for a once-location option, otherwise again every option interval until stopped.
package com.amap.api.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation lastKnownLocation;
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            AMapLocation location = currentLocation();
            lastKnownLocation = location;
            for (AMapLocationListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChanged(location);
            }
            if (option.isOnceLocation() || option.isOnceLocationLatest()) {
                started = false;
            } else if (started) {
                handler.postDelayed(this, Math.max(1000L, option.getInterval()));
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    /** The position this stand-in reports, read from the "fenxiao.location" setting. */
    public static AMapLocation currentLocation() {
        double lat = 39.908823, lng = 116.397470;
        String setting = System.getProperty("fenxiao.location");
        if (setting != null && setting.contains(",")) {
            String[] parts = setting.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        }
        AMapLocation location = new AMapLocation(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Every fix has a fixed 10 m accuracy and the current time, and never reports an error,
        // unlike the SDK.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setAddress(System.getProperty("fenxiao.location.address", ""));
        return location;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        handler.removeCallbacks(deliver);
        started = true;
        handler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    public AMapLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void stopAssistantLocation() {
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }
}
