// Stand-in for AMap 3D map SDK's com.amap.api.maps.offlinemap.OfflineMapProvince (a province with
// its cities' offline map packages).
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince extends Province {
    private String url = "";
    private int state = OfflineMapStatus.CHECKUPDATES;
    private int completeCode;
    private ArrayList<OfflineMapCity> cityList = new ArrayList<>();

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getcompleteCode() { return completeCode; }
    public void setCompleteCode(int completeCode) { this.completeCode = completeCode; }
    public ArrayList<OfflineMapCity> getCityList() { return cityList; }
    public long getSize() { long size = 0; for (OfflineMapCity city : cityList) size += city.getSize(); return size; }
    public void setCityList(java.util.List<OfflineMapCity> cityList) { this.cityList = new ArrayList<>(cityList); }
}
