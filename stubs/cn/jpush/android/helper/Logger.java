// Stand-in for JPush's cn.jpush.android.helper.Logger (the SDK's log helper, writing to android.util.Log).
package cn.jpush.android.helper;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void dd(String tag, String msg) { Log.d(tag, msg); }
    public static void ii(String tag, String msg) { Log.i(tag, msg); }
    public static void ww(String tag, String msg) { Log.w(tag, msg); }
    public static void ee(String tag, String msg) { Log.e(tag, msg); }
}
