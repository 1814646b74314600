/*
 * Redraws the map after each camera move unless a marker on the LineMapFragment is focused. The
 * map is cleared, the user's last location marker is drawn again, and customers returned for the
 * area between two panel-derived points are added as markers. All state is read from the
 * fragment's fields at the moment the move finishes.
 */
package app.customer.ui;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import d.t.JsonUtil;

import app.data.Row;
import app.data.Table;

public class MapCameraListener implements AMap.OnCameraChangeListener{
    public final LineMapFragment mapFragment;

    public MapCameraListener(LineMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    /**
     * Intermediate camera changes are ignored, and only the finished move triggers a redraw.
     */
    @Override
    public void onCameraChange(CameraPosition position) {

    }


    // Interactive when dragging the map
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        //添加Marker，每次移动完地图时，当前位置添加一个Marker
        if (!this.mapFragment.isMarkerFocused) {
            // Clearing first stops markers from piling up across moves, and every marker below is
            // drawn fresh.
            this.mapFragment.aMap.clear(true);
            // obtain viewable area latitude and longitude bounds
            LatLng topLatLng = this.mapFragment.getViewCenterLatLng(this.mapFragment.leftPanel);
            LatLng bottomLatLng = this.mapFragment.getViewCenterLatLng(this.mapFragment.rightPanel);
            JsonUtil.addLocationMarker(this.mapFragment.lastLocation.getLatitude(),
                    this.mapFragment.lastLocation.getLongitude(), this.mapFragment.aMap, this.mapFragment.lastLocation.getAccuracy());
            try {
                Table stores = this.mapFragment.queryCustomers(topLatLng, bottomLatLng);
                if (stores != null) {
                    for (Row store : stores.rows) {
                        // Missing coordinates default to -1, and such rows are still passed to
                        // addCustomerMarker.
                        double latid= store.getDouble(store.table.getFieldIndex("AliLat"), -1);
                        double longti= store.getDouble(store.table.getFieldIndex("AliLng"),
                                -1);
                                // The offline switch state is passed along with each row.
                                JsonUtil.addCustomerMarker(this.mapFragment.activity, latid,
                                longti, this.mapFragment.aMap, store, this.mapFragment.offlineSwitch.isChecked());
                    }
                }
            } catch (Exception err) {
                // A failed query or marker call is only logged; the location marker stays drawn,
                // and the stores left in the loop are skipped.
                err.printStackTrace();
            }
        }
    }
}
