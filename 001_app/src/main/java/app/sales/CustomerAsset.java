/*
 * Holds one row of xy_khgdzc as public fields and offers a static query that loads the non-voided
 * rows for a given xyid. Each field starts at a default value, so an instance is usable even for
 * fields the query does not fill.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CustomerAsset {
    public UUID recordId = GuidHelper.emptyGuid();
    public UUID ownerId = GuidHelper.emptyGuid();
    public UUID assetId = GuidHelper.emptyGuid();
    public int quantity = 0;
    public Date createdTime = DateUtils.now();
    public String note = "";
    public boolean voided = false;
    public BigDecimal amount = BigDecimal.ZERO;
    public UUID xyId = GuidHelper.emptyGuid();

    // xyId
    public static List<CustomerAsset> listValidByXyId(UUID xyid)throws Exception {
        // A null or empty xyid is rejected with a checked Exception before any query runs.
        if(xyid == null) {
            throw new Exception("xyid 不能为null。");
        }
        if (xyid.equals(GuidHelper.emptyGuid())) {
            throw new Exception("xyid 不能为空。");
        }
        String sql = "select id, gdzcid, sl, cjsj, sfzf, je, XYID from xy_khgdzc " +
                " where xyid = ? and sfzf = '0'";
        String[] args = new String[1];
        args[0] = xyid.toString();
        List<CustomerAsset> list = new ArrayList<CustomerAsset>();
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, args);
        // Columns are read by their position in the select list, except XYID, which is read by
        // name. ownerId and note are not selected, so they keep their defaults.
        while (cursor.moveToNext()) {
            CustomerAsset item = new CustomerAsset();
            item.recordId = ConvertUtils.toUuid(cursor.getString(0));
            item.assetId = ConvertUtils.toUuid(cursor.getString(1));
            item.quantity = ConvertUtils.toInt(cursor.getString(2));
            item.createdTime = ConvertUtils.toDate(cursor.getString(3));
            item.voided = ConvertUtils.toBoolean(cursor.getString(4));
            // The amount is rounded half up to two places, so a stored 12.345 becomes 12.35.
            item.amount = ConvertUtils.toBigDecimalOrZero(cursor.getString(5)).setScale(2, BigDecimal.ROUND_HALF_UP);
            item.xyId = ValueHelper.readCursorUuid(cursor, "XYID");
            list.add(item);
        }
        // The cursor is closed only after the loop has read every row.
        cursor.close();
        return list;
    }

}
