/*
 * Background task that runs only when network use is enabled: it loads a custom map style through
 * StyleLoader, applies it to the MapView, persists the current settings and turns off low-frame
 * rendering. Any failure is reported and printed.
 */
package app.soloader;

import android.content.Context;

import com.amap.api.maps.MapsInitializer;

public final class CustomStyleTask implements Runnable {

    public StyleLoader styleLoader;
    public Context context;
    public MapView mapView;

    public CustomStyleTask(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;

        // The field is always null at this point, so every task creates a StyleLoader with an
        // empty second argument.
        if (this.styleLoader == null) {
            this.styleLoader = new StyleLoader(context, "");
        }
    }

    @Override
    public void run() {
        try {
            if (MapsInitializer.getNetWorkEnable()) {
                StyleLoader styleLoader = this.styleLoader;
                if (styleLoader != null) {
                    StyleLoader.Result result = (StyleLoader.Result) styleLoader.load();
                    if (result != null && result.data != null && this.mapView != null) {
                        MapView mapView = this.mapView;
                        // Keeps the view's current custom-style enabled flag and only swaps in the
                        // loaded style data.
                        mapView.setCustomStyle(mapView.getMapConfig().isCustomStyleEnable(), result.data);
                    }
                }
                ErrorReporter.persist(this.context, Settings.current());
                this.mapView.setRunLowFrame(false);
            }
        } catch (Throwable th) {
            ErrorReporter.report(th, "CustomStyleTask", "download customStyle");
            th.printStackTrace();
        }
    }
}
