/*
 * Holds one customer visit with its coordinates, address and time, and turns it into a Gson
 * JsonObject. Most of the JSON keys differ from the field names.
 */
package app.sales;

import app.util2.DateUtils;
import app.util2.GuidHelper;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class VisitRecord {
    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID companyId = GuidHelper.emptyGuid();
    public BigDecimal latitude = BigDecimal.ZERO;
    public BigDecimal longitude = BigDecimal.ZERO;
    public boolean isUpload = false;
    public int locationType = 0;
    public String address = "";
    public Date visitTime = DateUtils.defaultDate();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public String mobileId = "";

    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("Id", id.toString());
        json.addProperty("CustomerId", customerId.toString());
        json.addProperty("CompanyId", companyId.toString());
        // toPlainString writes the coordinates without exponent notation, so a value such as 1E+2
        // goes out as "100". isUpload and locationType stay a JSON boolean and number.
        json.addProperty("alilat", latitude.toPlainString());
        json.addProperty("alilng", longitude.toPlainString());
        json.addProperty("IsUpload", isUpload);
        json.addProperty("jwdlx", locationType);
        json.addProperty("addr", address);
        // The visit time is always formatted by DateUtils.formatDateTime, so an unset visit sends
        // the default date as text rather than omitting the key.
        json.addProperty("rq", DateUtils.formatDateTime(visitTime));
        json.addProperty("ywyid", salesmanId.toString());
        json.addProperty("mobileId", mobileId);

        return json;
    }
}
