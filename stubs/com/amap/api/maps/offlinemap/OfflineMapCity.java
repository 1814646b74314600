// Stand-in for AMap 3D map SDK's com.amap.api.maps.offlinemap.OfflineMapCity (a city's offline map
// package and its download state).
package com.amap.api.maps.offlinemap;

public class OfflineMapCity extends City {
    private String url = "";
    private long size;
    private int state = OfflineMapStatus.CHECKUPDATES;
    private int completeCode;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getcompleteCode() { return completeCode; }
    public void setCompleteCode(int completeCode) { this.completeCode = completeCode; }
}
