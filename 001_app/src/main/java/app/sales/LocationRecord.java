package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import f.g.b.t;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/**
 * One position sample for a saler, sent to the server as JSON.
 */
public class LocationRecord {
    public UUID recordId = GuidHelper.emptyGuid();
    public UUID salerId = GuidHelper.emptyGuid();
    public Date recordDate = DateUtils.defaultDate();
    public BigDecimal latitude;
    public BigDecimal longitude;
    public BigDecimal speed;
    public BigDecimal heading;
    public boolean uploaded = false;

    public int positioningType = 0;
    public String address = "";   //地址
    public BigDecimal radius = BigDecimal.ZERO;//定位精度有效半径
    public BigDecimal distance = BigDecimal.ZERO;//定位偏差距离
    public String positioningMethod = "";  //定位方式
    public boolean directionEnabled = false;
    public boolean wifiEnabled = false;
    public boolean dataEnabled = false;
    public boolean stopped = false;
    public int stopDuration = 0;
    public boolean wifiConnected = false;
    public BigDecimal aliLatitude = BigDecimal.ZERO;
    public BigDecimal aliLongitude = BigDecimal.ZERO;
    public String deviceId = "";

    /**
     * Key names and their value types are what the receiver reads, so they must not be renamed.
     * Decimals are sent as plain strings, so a latitude of 1E-7 is written as 0.0000001 and not in
     * exponent form.
     */
    public t toJson() {
        t json = new t();
        json.a("Id", json.a((Object) recordId.toString()));
        json.a("SalerId", json.a((Object) salerId.toString()));
        json.a("Date", json.a((Object) DateUtils.formatDateTime(recordDate)));
        // Latitude, longitude, speed and heading are set to zero by the constructor, but if one is
        // later set to null, toJson throws here.
        json.a("Latitude", json.a((Object) latitude.toPlainString()));
        json.a("Longitude", json.a((Object) longitude.toPlainString()));
        json.a("Speed", json.a((Object) speed.toPlainString()));
        json.a("Heading", json.a((Object) heading.toPlainString()));
        json.a("IsUpload", json.a(Boolean.valueOf(uploaded)));
        json.a("jwdlx", json.a(Integer.valueOf(positioningType)));

        json.a("Addr", json.a((Object) address));
        json.a("Radius", json.a((Object) radius.toPlainString()));
        json.a("Distance", json.a((Object) distance.toPlainString()));
        json.a("DingweiFangShi", json.a((Object) positioningMethod));
        json.a("fxms", json.a(Boolean.valueOf(directionEnabled)));

        json.a("wifiopen", json.a(Boolean.valueOf(wifiEnabled)));
        json.a("dataopen", json.a(Boolean.valueOf(dataEnabled)));
        json.a("sftl", json.a(Boolean.valueOf(stopped)));
        json.a("tlsj", json.a(Integer.valueOf(stopDuration)));
        json.a("wificonnect", json.a(Boolean.valueOf(wifiConnected)));
        json.a("AliLat", json.a((Object) aliLatitude.toPlainString()));
        json.a("AliLng", json.a((Object) aliLongitude.toPlainString()));
        json.a("mobileId", json.a((Object) deviceId));
        return json;
    }



    /**
     * Repeats the field initialisers so every decimal field starts non-null and toJson can
     * serialise a fresh record.
     */
    public LocationRecord(){
        latitude = BigDecimal.ZERO;
        longitude = BigDecimal.ZERO;
        speed = BigDecimal.ZERO;
        heading = BigDecimal.ZERO;
        uploaded = false;
        positioningType = 0;
        address = "";   //地址
        radius = BigDecimal.ZERO;//定位精度有效半径
        distance = BigDecimal.ZERO;//定位偏差距离
        positioningMethod = "";  //定位方式
        directionEnabled = false;
        wifiEnabled = false;
        dataEnabled = false;
        stopped = false;
        stopDuration = 0;
        wifiConnected = false;
        aliLatitude = BigDecimal.ZERO;
        aliLongitude = BigDecimal.ZERO;

        deviceId = "";
    }
}
