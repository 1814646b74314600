/*
 * Starts high-accuracy location updates through the client held by a LocationClientWrapper built
 * from the given Context. Both start methods build the same option, with no address lookup and
 * with offset enabled, and differ only in the interval. Neither does anything when the wrapper has
 * no client.
 */
package app.soloader;

import android.content.Context;

import com.autonavi.amap.mapcore.Inner_3dMap_locationOption;

public final class LocationController {

    public LocationClientWrapper locator;

    public LocationController(Context context) {
        this.locator = new LocationClientWrapper(context);
    }

    /**
     * 开始定位
     */
    public final void startLocation() {
        LocationClientWrapper locator2 = locator;
        // With a null client nothing is configured or started, and no error is raised.
        if (locator2.client != null) {
            Inner_3dMap_locationOption option = new Inner_3dMap_locationOption();
            option.setLocationMode(Inner_3dMap_locationOption.Inner_3dMap_Enum_LocationMode.Hight_Accuracy);
            option.setNeedAddress(false);
            // Fixed interval of 1000, in the same unit that startLocationWithInterval passes
            // through.
            option.setInterval(1000);
            option.setOffset(true);
            // The option and the wrapper's listener are applied before startLocation, and each
            // call replaces the previous option.
            locator2.client.setLocationOption(option);
            locator2.client.setLocationListener(locator2.listener);
            locator2.client.startLocation();
        }
    }

    /**
     * 带间隔开始定位
     * @param interval 定位间隔
     */
    public final void startLocationWithInterval(long interval) {
        LocationClientWrapper locator2 = locator;
        if (locator2.client != null) {
            Inner_3dMap_locationOption option = new Inner_3dMap_locationOption();
            option.setLocationMode(Inner_3dMap_locationOption.Inner_3dMap_Enum_LocationMode.Hight_Accuracy);
            option.setNeedAddress(false);
            option.setInterval(interval);
            option.setOffset(true);
            locator2.client.setLocationOption(option);
            locator2.client.setLocationListener(locator2.listener);
            locator2.client.startLocation();
        }
    }
}
