/*
 * Reacts to the end of a map camera move by storing the new centre as the owner's pending
 * coordinates. It then starts an asynchronous reverse geocode of that point and writes the
 * coordinates into the owner's labels. The resolved address is posted to the main handler and
 * copied into both the address text and the address edit field. The owner's locationStarted flag
 * makes one move skip the latitude and longitude text fields and is then reset.
 */
package app.customer.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.main.MainActivity;
import app.geo.AddressCallback;
import app.geo.ReverseGeocodeListener;

public class MapCameraChangeListener implements AMap.OnCameraChangeListener {
    public final CustomerEditFragment owner;

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Only the final position is handled; onCameraChange is left empty, so intermediate camera
        // frames trigger no geocoding.
        LatLng mCenterLatLng = position.target;
        owner.pendingLatitude = mCenterLatLng.latitude;
        owner.pendingLongitude = mCenterLatLng.longitude;

        try {
            AddressCallback callback = new AddressCallback() {
                public void onAddressResolved(String address, boolean success) {
                    if (success) {
                        // View updates are posted to the main handler so they run on the UI thread
                        // whichever thread delivers the callback; the null checks cover views
                        // released before the address arrives.
                        CurrentApplication.mainHandler.post(() -> {
                            TextView addressText = owner.addressText;
                            if (addressText != null) {
                                addressText.setText(address);
                            }
                            EditText addressEdit = owner.addressEdit;
                            if (addressEdit != null) {
                                addressEdit.setText(address);
                            }
                        });
                    }
                }
            };
            LatLonPoint latLonPoint = new LatLonPoint(owner.pendingLatitude, owner.pendingLongitude);
            MainActivity activity = owner.activity;
            GeocodeSearch geocodeSearch = new GeocodeSearch(activity);
            geocodeSearch.setOnGeocodeSearchListener(new ReverseGeocodeListener(callback));
            // Radius 0 and the "autonavi" coordinate type go into the AMap reverse-geocode query.
            // A failure to build or start the search is only logged, and the label updates below
            // still run.
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 0.0F, "autonavi");
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (owner.latitudeLabelText != null) {
            owner.latitudeLabelText.setText(String.format("纬度：%s", owner.pendingLatitude));
        }
        if (owner.longitudeLabelText != null) {
            owner.longitudeLabelText.setText(String.format("经度：%s", owner.pendingLongitude));
        }

        // When locationStarted is true, this one move leaves the latitude and longitude fields
        // untouched and clears the flag, so the next move updates them; when it is false, the
        // fields follow the map centre on every move.
        if (!owner.locationStarted) {
            if (owner.latitudeText != null) {
                owner.latitudeText.setText(String.valueOf(owner.pendingLatitude));
            }
            if (owner.longitudeText != null) {
                owner.longitudeText.setText(String.valueOf(owner.pendingLongitude));
            }
        } else {
            owner.locationStarted = false;
        }
    }

    public MapCameraChangeListener(CustomerEditFragment owner) {
        this.owner = owner;
    }
}
