/*
 * Shows an AMap map for one location row. drawLocationMarkers clears the map, places a marker at
 * the row's BaiDuLat and BaiDuLng and centres the map there, while fixes from the location client
 * recentre the map on the device. startLocating makes this fragment the client's listener, so
 * locationRow, locationClient and aMap must all be set before it is called. The map view's
 * lifecycle calls are forwarded from the fragment's own.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.util2.LocationUtils;

public class MapLocateFragment extends BaseFragment implements AMapLocationListener {
    public TextureMapView mapView;
    public AMap aMap;
    public Row locationRow = null;
    public AMapLocationClient locationClient = null;

    public final void drawLocationMarkers(){
        // The map is cleared first, so repeated calls leave only one marker.
        aMap.clear();

        JsonUtil.addMarker(
                R.drawable.choose_not_user,
                locationRow.getDouble(locationRow.table.getFieldIndex("BaiDuLat"), -1),
                locationRow.getDouble(locationRow.table.getFieldIndex("BaiDuLng"), -1),
                aMap
        );
        JsonUtil.moveMapTo(
                locationRow.getDouble(locationRow.table.getFieldIndex("BaiDuLat"), -1),
                locationRow.getDouble(locationRow.table.getFieldIndex("BaiDuLng"), -1),
                aMap
        );
    }

    /**
     * Returns a LocateMapFragment, not an instance of this class.
     */
    public static LocateMapFragment newInstance() {
        return new LocateMapFragment();
    }

    public final void startLocating() {
        locationClient.setLocationListener(this);
        locationClient.startLocation();
        // The stored row's marker is drawn right away, without waiting for the first fix.
        drawLocationMarkers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_map_locate, null);
        mapView = (TextureMapView) view.findViewById(R.id.textureMapView_locate);
        // The map view gets onCreate with the saved state before anything uses it.
        mapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Fixes that LocationUtils.isValidLocation rejects leave the map where it is.
        if (!LocationUtils.isValidLocation(location)) {
            return;
        }
        // The fix accuracy is passed along with the position when recentring.
        JsonUtil.moveMapTo(
                location.getLatitude(), location.getLongitude(), aMap, location.getAccuracy()
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fixes stop arriving once the screen pauses. onResume does not restart them, so
        // startLocating must be called again.
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
        mapView.onPause();
    }

    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
