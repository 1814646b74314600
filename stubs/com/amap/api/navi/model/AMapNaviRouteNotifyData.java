// Stand-in for AMap Navi SDK's com.amap.api.navi.model.AMapNaviRouteNotifyData (a navigation event's data; the app
// only passes it through its listener methods).
package com.amap.api.navi.model;

public class AMapNaviRouteNotifyData {
}
