// Stand-in for AMap Location SDK's com.amap.api.location.CoordinateConverter (only the distance helper).
package com.amap.api.location;

public class CoordinateConverter {
    /** Great-circle distance in metres between two points. */
    public static float calculateLineDistance(DPoint start, DPoint end) {
        double r = 6378137.0;
        double lat1 = Math.toRadians(start.getLatitude()), lat2 = Math.toRadians(end.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(end.getLongitude() - start.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
