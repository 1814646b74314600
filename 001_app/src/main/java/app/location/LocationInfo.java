/*
 * Captures a snapshot of a position fix from the AMap location SDK together with the device's
 * Wi-Fi and mobile-data state, and can fill in a street address later. The AMapLocation
 * constructor copies coordinates, speed, bearing and accuracy, queries network state through
 * DeviceUtils, and stores a readable label for the location type. resolveAddress looks the address
 * up from the stored coordinates only when none is held, and caches the result in the address
 * field.
 */
package app.location;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.location.AMapLocation;

import d.t.JsonUtil;

import app.util.Logger2;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.LocationUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

// 当前GPS位置信息
public class LocationInfo implements Serializable
{
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public double bearing;
    public double accuracy;
    public boolean wifiEnabled;
    public boolean onWifi;
    public boolean mobileDataOn;
    public String address;
    public String locationTypeName;
    public int locationType;

    public LocationInfo(AMapLocation aMapLocation)
    {
        UUID.randomUUID();
        address = "";
        latitude = aMapLocation.getLatitude();
        longitude = aMapLocation.getLongitude();
        speed = aMapLocation.getSpeed();
        bearing = aMapLocation.getBearing();
        accuracy = aMapLocation.getAccuracy();//获取精度信息
        aMapLocation.getSatellites();

        // The shared WifiManager is created lazily on first use, which needs
        // DeviceUtils.appContext to be set already.
        if (DeviceUtils.wifiManager == null) {
            DeviceUtils.wifiManager = (WifiManager) DeviceUtils.appContext.getSystemService("wifi");
        }
        wifiEnabled = DeviceUtils.wifiManager.isWifiEnabled();
        NetworkInfo netInfo = DeviceUtils.getConnectivityManager().getActiveNetworkInfo();
        // onWifi is true only when an active network exists and its type is Wi-Fi; with no active
        // network it is false.
        onWifi = netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
        LocationUtils.isGpsEnabled();
        // Reads the mobile_data secure setting with 0 as the default when it is absent, so only a
        // stored 1 counts as on.
        mobileDataOn = Settings.Secure.getInt(DeviceUtils.appContext.getContentResolver(), "mobile_data", 0) == 1;

        locationTypeName = describeLocationType(aMapLocation.getLocationType());
        DateUtils.formatDateTime(new Date(aMapLocation.getTime()));
        locationType = aMapLocation.getLocationType();
        address = aMapLocation.getAddress();
        // A null address is turned into an empty string so resolveAddress sees it as missing and
        // looks one up.
        if (address == null) address = "";
        if (speed < 2f) {
            aMapLocation.getLocationType();
        }
    }

    /**
     * Maps an AMap location-type code to a Chinese label. Codes 3 and 7, and any other unlisted
     * value, fall through to the 未知状态 label combined with the code by ValueHelper.concatStringInt.
     */
    public static String describeLocationType(int code)
    {
        if (code == 0) return "定位失败";
        if (code == 1) return "GPS定位结果";
        if (code == 2) return "前次定位结果";
        if (code == 4) return "缓存定位结果";
        if (code == 5) return "Wifi定位结果";
        if (code == 6) return "基站定位结果";
        if (code == 8) return "离线定位结果";
        return ValueHelper.concatStringInt("未知状态", code);
    }


    /**
     * Empty snapshot: the coordinates stay 0, so resolveAddress on such an object would look up
     * position 0,0.
     */
    public LocationInfo()
    {
        UUID.randomUUID();
        address = "";
    }

    /**
     * Returns the cached address. When it is null or empty, asks JsonUtil.getAddress for the
     * stored coordinates and caches a non-null answer. A null answer or an exception leaves the
     * field unchanged, and a null field is returned as an empty string.
     */
    public String resolveAddress()
    {
        String addr = this.address;
        if (addr == null || addr.equals(""))
        {
            try
            {
                String line = JsonUtil.getAddress(latitude, longitude);
                if (line != null)
                {
                    this.address = addr = line;
                    // The result is logged only when Logger2.enabled is set.
                    if (Logger2.enabled)
                    {
                        String str_addressResult = "---->>获取的地址-> " + this.address;
                        Log.d("GPSPostion", str_addressResult);
                    }
                }
                else
                {
                    if (Logger2.enabled)
                    {
                        String str_addressResult = "---->>获取的地址失败！";
                        Log.d("GPSPostion", str_addressResult);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this.address != null ? this.address : "";
    }
}
