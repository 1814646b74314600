// Stand-in for AMap 3D map SDK's com.amap.api.maps.AMap (the map controller of a map view). It draws
// nothing: it keeps the camera, markers and circles, tells the listeners about camera moves (a move's end
// after the move, as the map reports it) and map loading, and shows a marker's info window as a child
// view of the map view.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap implements Marker.Host {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final FrameLayout mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908823, 116.397470), 10f, 0f, 0f);
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private View infoWindow;

    AMap(FrameLayout mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() {
        return new Projection(camera, mapView.getWidth(), mapView.getHeight());
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** A move reports its end after the call, as the map does once it has drawn it; a camera that stays reports nothing. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition before = camera, after = camera = update.change.apply(camera, getProjection());
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null && !after.equals(before)) {
            listener.onCameraChange(after);
            handler.post(() -> listener.onCameraChangeFinish(after));
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        // The camera jumps at once and durationMs is ignored; onFinish runs before this returns
        // and onCancel never does, whereas the real map calls back when the animation ends.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 250L, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Lists every marker added, on screen or not; the real map gives only those in view.
     */
    public List<Marker> getMapScreenMarkers() { return new ArrayList<>(markers); }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        clear(false);
    }

    /** Removes markers and circles; the real map keeps its own location marker when asked to. */
    public void clear(boolean keepMyLocationOverlay) {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        // Called once, on the next main-loop turn, not after anything is drawn.
        if (listener != null) handler.post(listener::onMapLoaded);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { this.cameraChangeListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { this.markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { this.mapClickListener = listener; }

    /** A tap on a marker, as the real map reports it. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
    }

    /** A tap on the map at a screen point, as the real map reports it. */
    public void performMapClick(int x, int y) {
        if (mapClickListener != null) mapClickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
    }

    @Override
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
        if (infoWindowAdapter == null) return;
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        if (view != null) {
            infoWindow = view;
            mapView.addView(view);
        }
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }
}
