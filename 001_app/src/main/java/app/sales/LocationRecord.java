/*
 * Carries one location sample for a saler and turns it into a Gson JsonObject. The sample holds
 * position, movement, accuracy, stop and device-state fields. The constructor sets every numeric
 * and flag field to zero, false or an empty string, so toJson finds a value in each BigDecimal it
 * converts unless a caller later assigns null.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class LocationRecord {
    public UUID recordId = GuidHelper.emptyGuid();
    public UUID salerId = GuidHelper.emptyGuid();
    public Date recordDate = DateUtils.defaultDate();
    /**
     * latitude, longitude, speed and heading have no initializer here; the constructor gives them
     * zero.
     */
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
     * Writes each field under a fixed property name, which any reader of this JSON must match
     * exactly. BigDecimals are written with toPlainString, so 1E+3 appears as "1000" rather than
     * in exponent form. Booleans and ints become JSON primitives, and recordDate is formatted
     * through DateUtils.formatDateTime.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("Id", recordId.toString());
        json.addProperty("SalerId", salerId.toString());
        json.addProperty("Date", DateUtils.formatDateTime(recordDate));
        // A null latitude, longitude, speed or heading throws NullPointerException at these
        // toPlainString calls.
        json.addProperty("Latitude", latitude.toPlainString());
        json.addProperty("Longitude", longitude.toPlainString());
        json.addProperty("Speed", speed.toPlainString());
        json.addProperty("Heading", heading.toPlainString());
        json.addProperty("IsUpload", Boolean.valueOf(uploaded));
        json.addProperty("jwdlx", Integer.valueOf(positioningType));

        json.addProperty("Addr", address);
        json.addProperty("Radius", radius.toPlainString());
        json.addProperty("Distance", distance.toPlainString());
        json.addProperty("DingweiFangShi", positioningMethod);
        json.addProperty("fxms", Boolean.valueOf(directionEnabled));

        json.addProperty("wifiopen", Boolean.valueOf(wifiEnabled));
        json.addProperty("dataopen", Boolean.valueOf(dataEnabled));
        json.addProperty("sftl", Boolean.valueOf(stopped));
        json.addProperty("tlsj", Integer.valueOf(stopDuration));
        json.addProperty("wificonnect", Boolean.valueOf(wifiConnected));
        json.addProperty("AliLat", aliLatitude.toPlainString());
        json.addProperty("AliLng", aliLongitude.toPlainString());
        json.addProperty("mobileId", deviceId);
        return json;
    }



    /**
     * Field initializers run before this body, so the values set here are the ones a new instance
     * starts with. For fields that also have initializers, the values are the same.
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
