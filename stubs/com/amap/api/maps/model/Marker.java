// Stand-in for AMap 3D map SDK's com.amap.api.maps.model.Marker (a marker on the map). Its info
// window is the view the map's InfoWindowAdapter returns.
package com.amap.api.maps.model;

public final class Marker {
    /** What a marker needs from the map that holds it. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        void removeMarker(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private Object object;
    private boolean infoWindowShown;

    /**
     * Anchor and draggable from the options are dropped here; the real marker keeps and applies
     * them.
     */
    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Object getObject() { return object; }
    public void setObject(Object object) { this.object = object; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void showInfoWindow() {
        infoWindowShown = true;
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        host.hideInfoWindow(this);
    }

    public void remove() {
        host.removeMarker(this);
    }
}
