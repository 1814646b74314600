// Stand-in for AMap 3D map SDK's com.amap.api.maps.CameraUpdate: a change of the map's camera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    /** Computes the new camera from the current one and the map's projection. */
    interface Change {
        CameraPosition apply(CameraPosition current, Projection projection);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
