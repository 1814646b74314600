/*
 * Collects a stocktake header and its lines and flattens both into a single Gson JsonObject for
 * upload.
 */
package app.sales;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

// Header of a customer stocktake (XS_KHPDZB); the column each field holds is noted beside it.
public class SalesOrder2 {

    public UUID id = GuidHelper.emptyGuid(); // ID
    public UUID customerId = GuidHelper.emptyGuid(); // KHID
    public UUID operatorId = GuidHelper.emptyGuid(); // XLID
    public UUID salesmanId = GuidHelper.emptyGuid(); // YWYID
    public UUID warehouseId = GuidHelper.emptyGuid(); // CKID
    public Date orderDate = DateUtils.defaultDate(); // RQ
    public String remark = ""; // BZ
    public boolean completed = false; // SFSC
    public UUID creatorId = GuidHelper.emptyGuid(); // HCDID
    /**
     * Each item becomes one line in toJson; an empty list still produces an empty khpdcbs array.
     */
    public List<SalesOrderItem> items = new ArrayList<>();

    // The stocktake as api_XSDD_saveKHPD takes it: the header columns and its lines in "khpdcbs".
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id.toString());
        json.addProperty("ywyid", salesmanId.toString());
        json.addProperty("ckid", warehouseId.toString());
        // operatorId is written under the key xlid, and the key, not the field name, is what the
        // receiver reads.
        json.addProperty("xlid", operatorId.toString());
        json.addProperty("khid", customerId.toString());
        // Header rq and line czrq keep the time of day through formatDateTime, while line scrq
        // uses formatDate.
        json.addProperty("rq", DateUtils.formatDateTime(orderDate));
        json.addProperty("bz", remark);
        // Booleans go through ConvertUtils.boolToString rather than being sent as JSON booleans.
        json.addProperty("sfsc", ConvertUtils.boolToString(completed));
        json.addProperty("hcdid", creatorId.toString());
        JsonArray lines = new JsonArray();
        for (SalesOrderItem item : items) {
            JsonObject line = new JsonObject();
            line.addProperty("id", item.id.toString());
            // zbid comes from each item's unitId, not from this header's id, so the caller has to
            // fill it in per item.
            line.addProperty("zbid", item.unitId.toString());
            line.addProperty("cpid", item.productId.toString());
            line.addProperty("scrq", DateUtils.formatDate(item.createdDate));
            // toPlainString keeps amounts out of exponent form, e.g. a quantity of 1E+3 is sent as
            // "1000".
            line.addProperty("sl", item.quantity.toPlainString());
            line.addProperty("dj", item.price.toPlainString());
            line.addProperty("je", item.totalAmount.toPlainString());
            line.addProperty("ztsl", item.discount.toPlainString());
            line.addProperty("clmsl", item.tax.toPlainString());
            // pdlx is sent as a JSON number, unlike the string-valued amounts.
            line.addProperty("pdlx", item.status);
            line.addProperty("czrid", item.warehouseId.toString());
            line.addProperty("czrq", DateUtils.formatDateTime(item.deliveryDate));
            line.addProperty("bz", item.remark);
            line.addProperty("sfsc", ConvertUtils.boolToString(item.completed));
            lines.add(line);
        }
        json.add("khpdcbs", lines);
        return json;
    }

}
