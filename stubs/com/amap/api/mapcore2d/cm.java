// Stand-in for AMap 2D map SDK's com.amap.api.mapcore2d.cm (the SDK's exception log helper; AMap ships
// it under this obfuscated name).
package com.amap.api.mapcore2d;

import android.util.Log;

public class cm {
    public static void a(Throwable throwable, String className, String method) {
        Log.e("AMapSDK", className + "." + method, throwable);
    }
}
