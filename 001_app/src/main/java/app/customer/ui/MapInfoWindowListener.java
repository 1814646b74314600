package app.customer.ui;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import app.data.Row;
import app.ui.list.InfoWindowView;

/**
 * Listener of the customer info window on the line map. Besides the callbacks it carries what the
 * window's buttons need: the map fragment, the customer row, the marker and its position (the
 * navigation target).
 */
public abstract class MapInfoWindowListener implements InfoWindowView.InfoWindowListener {
    public final LineMapFragment fragment;
    public final Row row;
    public final LatLng target;
    public final Marker marker;

    public MapInfoWindowListener(LineMapFragment fragment, Row row, LatLng target, Marker marker) {
        this.fragment = fragment;
        this.row = row;
        this.target = target;
        this.marker = marker;
    }
}
