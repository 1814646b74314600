// Stand-in for AMap 3D map SDK's com.amap.api.maps.model.Circle (a circle drawn on the map).
package com.amap.api.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
}
