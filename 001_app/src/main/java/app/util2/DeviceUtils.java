/*
 * Reports device identity, the phone number and network state from Android system services.
 * getDeviceId2 prefers the telephony device id; otherwise it derives an MD5 hash from the MAC
 * address and build fields, then normalises the length of the id. The public id aliases all
 * forward to it. The telephony and connectivity managers are cached in static fields and loaded
 * from the application context when the class initialises. Permission checks use
 * UiHelper.currentActivity, so that activity must be set before these methods run.
 */
package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.config.NetworkType;
import app.main.MainActivity;
import app.util.bind.ValueHelper;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;

public final class DeviceUtils {
    public static TelephonyManager telephonyManager;
    public static ConnectivityManager connectivityManager;
    public static WifiManager wifiManager;

    /**
     * This field is initialised before the static block below because it comes first in the text;
     * the manager getters need it to be non-null.
     */
    public static Context appContext = CurrentApplication.getInstance().getApplicationContext();

    static {
        getTelephonyManager();
        getConnectivityManager();
    }

    public static String getDeviceId2() {
        String imei = null;
        TelephonyManager telephonyService = (TelephonyManager) CurrentApplication
                .getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyService.getClass().getMethod("getDeviceId", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The device id is read only when READ_PHONE_STATE is granted. A SecurityException or a
        // null result falls through to the generated id.
        if (ContextCompat.checkSelfPermission(UiHelper.currentActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            try {
                imei = getTelephonyManager().getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }


        if (imei == null) {

            String mac = "";
            StringBuffer macBuf = new StringBuffer();
            try {
                // eth1 is tried first and wlan0 second. If neither exists, mac stays empty and the
                // hash rests on the build fields alone.
                NetworkInterface netInterface = NetworkInterface.getByName("eth1");
                if (netInterface == null)
                    netInterface = NetworkInterface.getByName("wlan0");
                if (netInterface != null) {
                    byte[] addressByte = netInterface.getHardwareAddress();
                    if (addressByte != null) {
                        for (byte b : addressByte) {
                            // Each byte becomes two uppercase hex digits and a colon. The trailing
                            // colon is removed below, and all colons are stripped before hashing.
                            macBuf.append(String.format("%02X:", b));
                        }
                    }
                    if (macBuf.length() > 0) {
                        macBuf.deleteCharAt(macBuf.length() - 1);
                    }
                    mac = macBuf.toString();
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

            StringBuilder stringBuilder = ValueHelper.newBuilderPair("35", mac
                    .replace(":", ""));

            // Appends one digit per build field, its length modulo 10: a BRAND of 7 characters
            // adds 7 and a MODEL of 12 adds 2.
            stringBuilder.append(android.os.Build.BOARD.length() % 10)
                    .append(android.os.Build.BRAND.length() % 10)
                    .append(android.os.Build.CPU_ABI.length() % 10)
                    .append(android.os.Build.DEVICE.length() % 10)
                    .append(android.os.Build.DISPLAY.length() % 10)
                    .append(android.os.Build.HOST.length() % 10)
                    .append(android.os.Build.ID.length() % 10)
                    .append(android.os.Build.MANUFACTURER.length() % 10)
                    .append(android.os.Build.MODEL.length() % 10)
                    .append(android.os.Build.PRODUCT.length() % 10)
                    .append(android.os.Build.TAGS.length() % 10)
                    .append(android.os.Build.TYPE.length() % 10)
                    .append(android.os.Build.USER.length() % 10);


            String md5 = "";
            try {
                // On failure md5 stays empty, and the id is built without a hash.
                md5 = HexUtil.toHexString(MessageDigest.getInstance("MD5").digest(stringBuilder.toString().getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            imei = ValueHelper.newBuilder("LK").append(md5).toString();
        }
        final int LENGTH = 15;

        try {
            if (imei.equals("")) {
                imei = "000000000000000";
            }
            String mimei = "";

            // Ids of up to 15 characters are left-padded with zeros to 15: "12345" takes 10 zeros
            // from the pad and becomes "000000000012345".
            if (imei.length() <= LENGTH) {
                mimei = "000000000000000";
                mimei = mimei.substring(0, LENGTH - imei.length()) + imei;

            } else {

                // Longer ids keep their first 20 characters. Any exception during this
                // normalisation returns an empty string.
                mimei = imei.substring(0, 20);

            }
            return mimei;
        } catch (Exception e) {
            return "";
        }

    }

    public static NetworkType getNetworkType() {

        // The checks run in order: no active network, then connected Wi-Fi, then a connected
        // telephony data state. The same code 2 covers both no network and any other connection.
        if (!isNetworkAvailable()) {
            return NetworkType.fromCode(2);
        }
        NetworkInfo wifi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
            return NetworkType.fromCode(0);
        }
        int dataState = getTelephonyManager().getDataState();
        boolean isMobile = dataState == TelephonyManager.DATA_CONNECTED;
        if (isMobile) {
            return NetworkType.fromCode(1);
        }
        return NetworkType.fromCode(2);


    }

    public static String getPhoneNumber() {
        String phoneNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager) CurrentApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return "";
            // Permissions are requested only when both are denied, and this call then returns "".
            // The answer arrives later through the activity under request code 10003.
            if (ContextCompat.checkSelfPermission(UiHelper.currentActivity, Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(UiHelper.currentActivity, Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UiHelper.currentActivity,
                        new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, 10003);
                return "";
            }
            // getLine1Number may return null, in which case phoneNumber stays ""; any exception
            // also yields "".
            String line1Number = tm.getLine1Number();
            if (line1Number != null)
                phoneNumber = line1Number;
        } catch (Exception e) {

        }
        return phoneNumber;
    }

    public static ConnectivityManager getConnectivityManager() {
        // Fetched lazily and kept in the static field; the static block already fills both
        // managers when the class loads.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;

    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info == null)
            return false;
        // A network that is still connecting counts as available.
        return info.isAvailable() && info.isConnectedOrConnecting();
    }

    /** The id the server knows this device by. */
    public static String getMobileId() {
        return getDeviceId2();
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link DeviceUtils#getDeviceId2}. */
    public static String getClientId() {
        return getDeviceId2();
    }

    /** Same as {@link DeviceUtils#getDeviceId2}. */
    public static String getDeviceId() {
        return getDeviceId2();
    }
}
