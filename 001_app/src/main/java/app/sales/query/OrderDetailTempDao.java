/*
 * Stores Settlement records in the XS_DDCBTemp table and loads them back. saveOrderDetail writes
 * one field per column plus a fixed djdymk label, and findOrderDetails selects rows by khid and
 * djlx, mapping the same columns back into new Settlement objects. Because khid is written from
 * companyId and djlx from companyName, a saved record is found again only when its companyId
 * equals customer.id and its companyName equals the orderType passed in. For example, a record
 * saved with companyName "A" is not returned for orderType "B".
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.sales.Customer;
import app.sales.Settlement;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailTempDao {
    public void saveOrderDetail(Settlement detail) {
        ContentValues values = new ContentValues();
        // recordId and every other UUID and BigDecimal used below must be non-null, as toString
        // and toPlainString are called without checks.
        values.put("Id", detail.recordId.toString());
        values.put("khid", detail.companyId.toString());
        values.put("djlx", detail.companyName);
        // Every row gets this fixed label; findOrderDetails does not set it on the Settlement it
        // builds.
        values.put("djdymk", "订单申报");
        values.put("DDZBID", detail.accountId.toString());
        values.put("CPID", detail.orderId.toString());
        values.put("PPID", detail.sourceId.toString());
        values.put("PPMC", detail.remark);
        values.put("JGJB", detail.status);
        // Decimals are stored through toPlainString, so a value such as 1E+2 is written as 100.
        values.put("SL", detail.amountDue.toPlainString());
        values.put("DJ", detail.amountPaid.toPlainString());
        values.put("JE", detail.balance.toPlainString());
        values.put("CXZBID", detail.customerId.toString());
        values.put("PromotionGroup", detail.paymentMethod);
        values.put("IsModel", detail.period);
        values.put("XSLX", detail.version);
        // Dates are written with DateUtils.formatDate and read back with
        // ValueHelper.readCursorDate, so both helpers must agree on the format.
        values.put("SCRQ", DateUtils.formatDate(detail.createdDate));
        values.put("CXZH", detail.sortOrder);
        values.put("CXCBID", detail.itemId.toString());
        values.put("XTDJ", detail.discount.toPlainString());
        values.put("BJLX", detail.agentId.toString());
        values.put("RKCKID", detail.areaId.toString());
        values.put("BZ", detail.title);
        values.put("hrscrq", DateUtils.formatDate(detail.dueDate));
        values.put("XTDJJGJB", detail.count);
        values.put("SCCJDJ", detail.tax.toPlainString());
        values.put("SCCJJGJB", detail.flag);
        values.put("DHCBID", detail.parentId.toString());
        values.put("XSDWLX", detail.level);
        values.put("DSL", detail.unitPrice.toPlainString());
        values.put("ZSL", detail.totalPrice.toPlainString());
        values.put("XSL", detail.netPrice.toPlainString());
        values.put("DDW", detail.code);
        values.put("ZDW", detail.contact);
        values.put("XDW", detail.address);
        values.put("YWYCBJ", detail.quantity.toPlainString());
        values.put("FHJHID", detail.productId.toString());
        values.put("CZRQ", DateUtils.formatDate(detail.startDate));
        values.put("cxType", detail.type);
        values.put("hhbh", detail.note);
        values.put("dyyscrq", DateUtils.formatDate(detail.endDate));
        DbUtils.insert("XS_DDCBTemp", values);
    }

    /**
     * Returns a new list, empty when nothing matches, never null; row order is not fixed because
     * the query has no ORDER BY.
     */
    public List<Settlement> findOrderDetails(Customer customer, String orderType) {
        List<Settlement> settlementList = new ArrayList<>();
        String sql = "SELECT ID, khid, djlx, djdymk, DDZBID, CPID, PPID, PPMC, JGJB,\n" +
                "SL, DJ, JE, SFSC, CXZBID, PromotionGroup, IsModel, SFZF, XSLX, SCRQ, CXZH, CXCBID,\n" +
                "XTDJ, BJLX, RKCKID, BZ, hrscrq, XTDJJGJB, SCCJDJ, SCCJJGJB, DHCBID, XSDWLX, DSL,\n" +
                "ZSL, XSL, DDW, ZDW, XDW, YWYCBJ, FHJHID, CZRQ, cxType, hhbh, dyyscrq \n" +
                " FROM XS_DDCBTemp\n" +
                " where khid = ?\n" +
                " and djlx = ? ";
        // Argument order follows the placeholders: customer.id for khid, then orderType for djlx;
        // customer and its id must be non-null.
        String[] args = new String[]{customer.id.toString(), orderType};
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, args);

        // Each row becomes a new Settlement; columns are looked up by name, so renaming a column
        // in the SQL means changing the matching read below.
        while (cursor.moveToNext()) {
            Settlement detail = new Settlement();
            detail.recordId = ValueHelper.readCursorUuid(cursor, "ID");
            detail.companyId = ValueHelper.readCursorUuid(cursor, "khid");
            detail.companyName = cursor.getString(cursor.getColumnIndex("djlx"));
            String djdymk = cursor.getString(cursor.getColumnIndex("djdymk"));
            // DDZBID is parsed from its string through ConvertUtils.toUuid, while every other id
            // column read here uses readCursorUuid.
            detail.accountId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("DDZBID")));
            detail.orderId = ValueHelper.readCursorUuid(cursor, "CPID");
            detail.sourceId = ValueHelper.readCursorUuid(cursor, "PPID");
            detail.remark = cursor.getString(cursor.getColumnIndex("PPMC"));
            detail.status = ValueHelper.readCursorInt(cursor, "JGJB");
            detail.amountDue = ValueHelper.readCursorDecimal(cursor, "SL");
            // DJ, XTDJ and SCCJDJ are read with getDouble before conversion, unlike the decimals
            // that go through readCursorDecimal, so they keep only the precision a double holds.
            detail.amountPaid = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("DJ")));
            detail.balance = ValueHelper.readCursorDecimal(cursor, "JE");
            detail.customerId = ValueHelper.readCursorUuid(cursor, "CXZBID");
            detail.paymentMethod = ValueHelper.readCursorInt(cursor, "PromotionGroup");
            detail.period = ValueHelper.readCursorInt(cursor, "IsModel");
            detail.version = ValueHelper.readCursorInt(cursor, "XSLX");
            // Date columns are parsed by readCursorDate, the counterpart of the formatDate calls
            // in saveOrderDetail.
            detail.createdDate = ValueHelper.readCursorDate(cursor, "SCRQ");
            detail.sortOrder = ValueHelper.readCursorInt(cursor, "CXZH");
            detail.itemId = ValueHelper.readCursorUuid(cursor, "CXCBID");
            detail.discount = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("XTDJ")));
            detail.agentId = ValueHelper.readCursorUuid(cursor, "BJLX");
            detail.areaId = ValueHelper.readCursorUuid(cursor, "RKCKID");
            detail.title = cursor.getString(cursor.getColumnIndex("BZ"));
            detail.dueDate = ValueHelper.readCursorDate(cursor, "hrscrq");
            detail.count = ValueHelper.readCursorInt(cursor, "XTDJJGJB");
            detail.tax = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("SCCJDJ")));
            detail.flag = ValueHelper.readCursorInt(cursor, "SCCJJGJB");
            detail.parentId = ValueHelper.readCursorUuid(cursor, "DHCBID");
            detail.level = ValueHelper.readCursorInt(cursor, "XSDWLX");
            detail.unitPrice = ValueHelper.readCursorDecimal(cursor, "DSL");
            detail.totalPrice = ValueHelper.readCursorDecimal(cursor, "ZSL");
            detail.netPrice = ValueHelper.readCursorDecimal(cursor, "XSL");
            detail.code = cursor.getString(cursor.getColumnIndex("DDW"));
            detail.contact = cursor.getString(cursor.getColumnIndex("ZDW"));
            detail.address = cursor.getString(cursor.getColumnIndex("XDW"));
            detail.quantity = ValueHelper.readCursorDecimal(cursor, "YWYCBJ");
            detail.productId = ValueHelper.readCursorUuid(cursor, "FHJHID");
            detail.startDate = ValueHelper.readCursorDate(cursor, "CZRQ");
            detail.type = ValueHelper.readCursorInt(cursor, "cxType");
            detail.note = cursor.getString(cursor.getColumnIndex("hhbh"));
            detail.endDate = ValueHelper.readCursorDate(cursor, "dyyscrq");
            settlementList.add(detail);
        }
        // The cursor is closed only after every row has been copied into a Settlement.
        cursor.close();

        return settlementList;
    }

    /**
     * Declares no members; it only provides a type name.
     */
    public interface OrderDetailTempMarker {
    }
}
