// Stand-in for AMap Search SDK's com.amap.api.services.geocoder.GeocodeSearch. The real search asks
// AMap's web service; here there is none, so a reverse geocode answers with the address given by
// the system property "fenxiao.location.address" (default empty), the same setting the location
// stand-in reports, with AMap's success code 1000, on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        return new RegeocodeAddress(System.getProperty("fenxiao.location.address", ""));
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(query, getFromLocation(query));
        handler.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, 1000);
        });
    }
}
