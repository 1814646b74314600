/*
 * Refreshes the distribution map after the camera settles: each finished move hides the order list
 * and reloads markers, while in-progress camera changes are ignored.
 */
package app.checkout.on;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

public class MapCameraListener implements AMap.OnCameraChangeListener {
    public final DistributionMapFragment fragment;
    public MapCameraListener(DistributionMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        this.fragment.hideOrderList();
        this.fragment.loadMarkers();
    }
}
