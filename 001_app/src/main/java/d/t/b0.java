package d.t;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amap.api.maps.AMap;

import java.io.IOException;
import java.util.Date;

import app.config.AttendanceRecord;
import app.data.Row;
import app.net.Settings2;

/**
 * The app's helper functions under their shrunk names, as the callers name them; each is the
 * {@link JsonUtil} function of the same arguments.
 */
public final class b0 {

    private b0() {
    }

    /** Parses a server reply. */
    public static Settings2 a(String reply) {
        return JsonUtil.parseResult(reply);
    }

    /** JSON text of a table, row, map, list or plain object. */
    public static String a(Object value) {
        return JsonUtil.toJson(value);
    }

    public static int a(RadioGroup group) {
        return JsonUtil.getCheckedIndex(group);
    }

    public static void a(RadioGroup group, int position) {
        JsonUtil.checkRadio(group, position);
    }

    public static byte[] a(long value) {
        return JsonUtil.longToBytes(value);
    }

    /** The signature or QR bitmap as Base64 text. */
    public static String a(Bitmap bitmap) {
        return JsonUtil.toBase64(bitmap);
    }

    public static byte[] b(Bitmap bitmap) {
        return JsonUtil.bitmapToBytes(bitmap);
    }

    /** Saves the bitmap under the app folder and returns its path. */
    public static String a(Bitmap bitmap, String name) {
        return JsonUtil.saveBitmap(bitmap, name);
    }

    public static Bitmap a(Bitmap bitmap, double width, double height) {
        return JsonUtil.scaleBitmap(bitmap, width, height);
    }

    /** dp to pixels of the context's screen. */
    public static int a(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static boolean a(Date a, Date b) {
        return JsonUtil.isSameDay(a, b);
    }

    /** Time between two "HH:mm" texts. */
    public static String a(String start, String end) {
        return JsonUtil.formatDuration(start, end);
    }

    public static void a(String baseDir, String zipPath, String[] folders) throws IOException {
        JsonUtil.zipFolders(baseDir, zipPath, folders);
    }

    public static boolean k(String extension) {
        return JsonUtil.isVideoExtension(extension);
    }

    /** The data service URL followed by {@code suffix}. */
    public static String i(String suffix) {
        return JsonUtil.serviceUrl(suffix);
    }

    // maps

    public static void a(double latitude, double longitude, AMap map) {
        JsonUtil.moveMapTo(latitude, longitude, map);
    }

    public static void a(double latitude, double longitude, AMap map, float accuracy) {
        JsonUtil.moveMapTo(latitude, longitude, map, accuracy);
    }

    public static void a(int drawable, double latitude, double longitude, AMap map) {
        JsonUtil.addMarker(drawable, latitude, longitude, map);
    }

    public static void a(Context context, double latitude, double longitude, AMap map, Row customer, boolean offline) {
        JsonUtil.addCustomerMarker(context, latitude, longitude, map, customer, offline);
    }

    /** The address at the position. */
    public static String c(double latitude, double longitude) throws Exception {
        return JsonUtil.getAddress(latitude, longitude);
    }

    // fragments

    public static void a(FragmentManager manager, int containerId, Fragment fragment, String tag) {
        JsonUtil.addFragment(manager, containerId, fragment, tag);
    }

    public static void a(FragmentManager manager, Fragment fragment) {
        JsonUtil.hideFragment(manager, fragment);
    }

    public static void b(FragmentManager manager, Fragment fragment) {
        JsonUtil.removeFragment(manager, fragment);
    }

    public static void c(FragmentManager manager, Fragment fragment) {
        JsonUtil.showFragment(manager, fragment);
    }

    // visit records

    public static void c(AttendanceRecord record) {
        JsonUtil.saveAttendanceRecord(record);
    }

    /** Uploads the saved record off the calling thread. */
    public static void a(AttendanceRecord record) {
        JsonUtil.uploadInBackground(record);
    }

}
