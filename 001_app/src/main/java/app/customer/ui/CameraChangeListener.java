/*
 * Links AMap camera moves to reverse geocoding on a LocateFragment. While the camera moves the
 * address text is cleared; when it stops, the target position is stored on the fragment as numbers
 * and text, logged, and looked up on the single-thread executor, with the Future kept in
 * geocodeTask.
 */
package app.customer.ui;

import android.text.TextUtils;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;

import java.util.concurrent.Callable;

public class CameraChangeListener implements AMap.OnCameraChangeListener {
    public final LocateFragment mapFragment;

    public CameraChangeListener(LocateFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (this.mapFragment.geocodeTask != null) {
            // Requesting cancellation of the previous lookup, with interruption, leaves only the
            // newest position's lookup pending.
            this.mapFragment.geocodeTask.cancel(true);
        }
        LatLng latLng = cameraPosition.target;
        LocateFragment locateFragment = this.mapFragment;
        double d = latLng.latitude;
        locateFragment.targetLatitude = d;
        locateFragment.targetLongitude = latLng.longitude;
        locateFragment.latitudeText = String.valueOf(d);
        LocateFragment locateFragment2 = this.mapFragment;
        locateFragment2.longitudeText = String.valueOf(locateFragment2.targetLongitude);
        Log.d(LocateFragment.className, ValueHelper.newBuilder("onCameraChangeFinish: lat:").append(this.mapFragment.latitudeText).append("，lng:").append(this.mapFragment.longitudeText).toString());
        LocateFragment locateFragment3 = this.mapFragment;
        double d2 = locateFragment3.targetLatitude;
        double d3 = locateFragment3.targetLongitude;
        // reverseGeocode receives longitude first and latitude second, both copied into locals
        // before submission.
        Callable callable = () -> locateFragment3.reverseGeocode(d3, d2);
        locateFragment3.geocodeTask = CurrentApplication.singleThreadExecutor.submit(callable);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Clears the field only when it has text, so repeated camera-change callbacks do not keep
        // resetting an already empty view.
        if (!TextUtils.isEmpty(this.mapFragment.addressView.getText().toString())) {
            this.mapFragment.addressView.setText("");
        }
    }
}
