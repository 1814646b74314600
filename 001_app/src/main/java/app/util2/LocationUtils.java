package app.util2;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;

/** Checks on positions from the location client and on the device's GPS. */
public class LocationUtils {

    /** A successful fix with coordinates (an unplaced fix reports 0, 0). */
    public static boolean isValidLocation(AMapLocation location) {
        // A coordinate of exactly 0 on either axis counts as no fix.
        return location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS
                && location.getLatitude() != 0.0 && location.getLongitude() != 0.0;
    }

    public static boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) UiHelper.app.getSystemService(Context.LOCATION_SERVICE);
        // False when the location service is not available.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Asks to switch the GPS on and opens the location settings when the user agrees. */
    public static void promptGpsSettings() {
        if (isGpsEnabled()) {
            return;
        }
        // Falls back to the application when no activity is current. NEW_TASK is added below so
        // starting settings from that context still works.
        final Context owner = UiHelper.currentActivity != null ? UiHelper.currentActivity : UiHelper.app;
        // Posted to the UI thread, since a dialog has to be built and shown there.
        UiHelper.runOnUi(() -> new androidx.appcompat.app.AlertDialog.Builder(owner)
                .setTitle("提示")
                .setMessage("GPS未开启，定位不准确，请开启GPS后再试。")
                .setPositiveButton("去设置", (d, w) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    owner.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show());
    }

    /** "850米" below a kilometre, "1.25公里" above. */
    public static String formatDistance(double meters) {
        // Below 1000 the metres are truncated (850.9 gives "850米"). From 1000 on it shows
        // kilometres with two decimals (1249 gives "1.25公里"), with Locale.CHINA fixing the decimal
        // point.
        if (meters < 1000) {
            return (int) meters + "米";
        }
        return String.format(java.util.Locale.CHINA, "%.2f公里", meters / 1000.0);
    }
}
