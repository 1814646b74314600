// Stand-in for AMap 3D map SDK's com.amap.api.maps.offlinemap.City (base of an offline-map city).
package com.amap.api.maps.offlinemap;

public class City {
    private String city = "";
    private String code = "";

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
