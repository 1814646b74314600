// Stand-in for AMap 3D map SDK's com.amap.api.maps.offlinemap.Province (base of an offline-map province).
package com.amap.api.maps.offlinemap;

public class Province {
    private String provinceName = "";

    public String getProvinceName() { return provinceName; }
    public void setProvinceName(String provinceName) { this.provinceName = provinceName; }
}
