/*
 * Whether a map camera animation finishes or is cancelled, this posts message 1 to the fragment's
 * handler after 100 ms.
 */
package app.customer.ui;

import com.amap.api.maps.AMap;

public class MapCancelableCallback implements AMap.CancelableCallback{
    public final LineMapFragment host;

    @Override
    public void onFinish() {
        host.handler.sendEmptyMessageDelayed(1, 100L);
    }

    @Override
    public void onCancel() {
        host.handler.sendEmptyMessageDelayed(1, 100L);
    }

    public MapCancelableCallback(LineMapFragment activity) {
        this.host = activity;
    }
}
