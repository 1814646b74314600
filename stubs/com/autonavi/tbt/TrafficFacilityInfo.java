// Stand-in for AMap Navi SDK's com.autonavi.tbt.TrafficFacilityInfo (traffic facility event data;
// the app only passes it through AMapNaviListener).
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
