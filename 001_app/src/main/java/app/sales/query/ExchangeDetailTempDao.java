/*
 * Inserts one StockRecord as a row of XS_HHDDCBTemp through DbUtils.insert, writing UUIDs as
 * strings, decimals as plain strings and createTime through DateUtils.formatDate.
 */
package app.sales.query;

import android.content.ContentValues;

import app.sales.StockRecord;
import app.util2.DateUtils;
import app.util2.DbUtils;

public class ExchangeDetailTempDao {
    public void saveExchangeDetail(StockRecord detail) {
        ContentValues values = new ContentValues();
        // Every UUID and BigDecimal field used below must be non-null, because toString and
        // toPlainString are called on them directly.
        values.put("Id", detail.recordId.toString());
        values.put("khid", detail.productId.toString());
        values.put("hhzbid", detail.brandId.toString());
        values.put("CPID", detail.warehouseId.toString());
        values.put("PPID", detail.customerId.toString());
        values.put("SL", detail.quantity);
        values.put("JE", detail.price.toPlainString());
        values.put("gsid", detail.unitId.toString());
        values.put("BZ", detail.remark);
        values.put("XSLX", detail.status);
        values.put("TZSL", detail.costAmount.toPlainString());
        values.put("TZJE", detail.price.toPlainString());
        values.put("SYSL", detail.saleAmount.toPlainString());
        values.put("xtdj", detail.taxAmount.toPlainString());
        values.put("dj", detail.discountAmount.toPlainString());
        values.put("dsl", detail.profit.toPlainString());
        values.put("zsl", detail.payable.toPlainString());
        values.put("xsl", detail.paid.toPlainString());
        // The date goes through DateUtils.formatDate, so its text form follows that helper's
        // pattern.
        values.put("scrq", DateUtils.formatDate(detail.createTime));
        values.put("jgjb", detail.sortNo);
        DbUtils.insert("XS_HHDDCBTemp", values);
    }

    /**
     * Declares no members; it only provides a type name.
     */
    public interface ExchangeDetailTempMarker {
    }
}
