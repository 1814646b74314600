// Stand-in for AMap Navi SDK's com.amap.api.navi.model.AMapModelCross (a navigation event's data; the app
// only passes it through its listener methods).
package com.amap.api.navi.model;

public class AMapModelCross {
}
