/*
 * Builds a sales order header and its summary lines by merging a caller-supplied stock table with
 * the warehouse's stock rows. It reads saved headers and lines back from the local XS_PDZB and
 * XS_PDCB tables, and saves new ones inside one transaction. It can also upload an order as
 * DES-encrypted JSON on the application thread pool. Each line's customerId is the header id,
 * which links them: saveOrder writes it as ZBID, and findItems queries by ZBID.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.SalesOrderHeader;
import app.sales.SalesSummary;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SalesOrderStore {
    public SalesOrderStore() {
    }

    public static SalesOrderHeader buildOrder(
            UUID customerId,
            UUID merchantId,
            UUID settlementSubjectId,
            UUID employeeId,
            String address,
            String mobile,
            Table stockTable,
            boolean closeOrder) {

        // Removes every asterisk from the phone text, so "138****1234" becomes "1381234". mobile
        // must not be null, or replaceAll throws.
        String mobileNumber = mobile.replaceAll("[*]", "");

        // 生成单据
        SalesOrderHeader doc = new SalesOrderHeader();

        // 先把已有的结算资料拿出来放进单据中
        for (Row row : stockTable.rows) {
            SalesSummary summary = new SalesSummary();
            // Table rows all use a time offset of zero, unlike the warehouse rows below, whose
            // offsets are spread by summarySortSeed.
            summary.id = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now() , 0));
            summary.customerId = customerId;
            summary.salesmanId = row.getUuid(row.table.getFieldIndex("ProductID"));
            summary.startDate = DateUtils.now();
            summary.endDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
            summary.totalAmount = row.getDecimal(row.table.getFieldIndex("XSQuantity"), -1);
            summary.totalTax = row.getDecimal(row.table.getFieldIndex("Quantity"), -1);
            summary.remark = row.getString(row.table.getFieldIndex("bz"));
            // Unlike the other reads, sfpd is looked up by column name, not by field index.
            summary.closed = row.getBoolean("sfpd");
            doc.lines.add(summary);
        }

        // 读取未在列表中的库存
        int summarySortSeed = 0; // 在循环里增加，错开生成ID的时间
        // Each warehouse row is compared against the caller's table, and unmatched rows become
        // extra lines.
        List<Row> scriptList = SalesQueries.getStockByWarehouse(settlementSubjectId).rows;
        for (Row script : scriptList) {
            // 检查单据中的结算资料，没有就增加
            boolean matched = false;
            // The iterator is used so a matched row can be removed during the scan.
            Iterator<Row> it = stockTable.rows.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                // A match needs the same product id and the same production date text. The table
                // side uses ProductID and ProduceDate, and the warehouse side uses cpid and scrq.
                if (row.getUuid(row.table.getFieldIndex("ProductID")).compareTo(
                        script.getUuid(script.table.getFieldIndex("cpid"))) == 0
                        &&
                        row.getString(row.table.getFieldIndex("ProduceDate")).equals(
                                script.getString(script.table.getFieldIndex("scrq")))
                        ) {
                    // Removing the match from the caller's stockTable.rows lets one table row
                    // absorb at most one warehouse row. The caller's table is left shorter after
                    // the call.
                    it.remove();
                    matched = true;
                    break;
                }
            }

            if (matched) continue;

            // 加到单据中
            SalesSummary summary = new SalesSummary();
            // Stock ids are spaced 10 seconds apart by insertion order: the first added row gets
            // +0 s, the second +10 s, the third +20 s.
            summary.id = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now() , summarySortSeed * 10));
            summary.customerId = customerId;
            summary.salesmanId = script.getUuid(script.table.getFieldIndex("CPID"));
            summary.startDate = DateUtils.now();
            summary.endDate = script.getDate(script.table.getFieldIndex("SCRQ"));
            summary.totalAmount = script.getDecimal(script.table.getFieldIndex("XSQuantity"), -1); // 直接赋值库存数量
            // Both quantities start from the stock quantity, except that closeOrder forces the
            // second one to zero.
            summary.totalTax = closeOrder ? BigDecimal.ZERO : script.getDecimal(script.table.getFieldIndex("XSQuantity"), -1); // 根据是否平单赋值
            summary.remark = "";
            doc.lines.add(summary);

            // 下次循环+1
            summarySortSeed++;
        }

        // doc.id takes customerId, the same value stamped on every line above, so findOrder and
        // findItems can later look the order up by it.
        doc.id = customerId;
        doc.customerId = merchantId;
        doc.companyId = settlementSubjectId;
        doc.salesmanId = employeeId;
        doc.createTime = DateUtils.now();
        doc.address = address;
        doc.memo = address;
        doc.mobile = mobileNumber;
        return doc;
    }

    /**
     * Returns null when no header row has this id, and only the first matching row is read. ZDR,
     * PDR and BZ fill address, memo and mobile, the same columns saveOrder writes.
     */
    public SalesOrderHeader findOrder(UUID customerId) {
        SalesOrderHeader doc = null;

        String sql = "SELECT [ID],[GSID],[CKID],[YWYID],[RQ],[SHRQ],[ZDR],[PDR],[QRR],[BZ],[SFSC]\n" +
                "FROM [XS_PDZB]\n" +
                "where id = ? ";

        // The cursor is closed before returning, whether or not a row was found.
        Cursor c = DbUtils.rawQueryWithArgs(sql, new String[]{customerId.toString()});
        if (c.moveToNext()) {
            doc = new SalesOrderHeader();
            doc.id = ValueHelper.readCursorUuid(c, "ID");
            doc.customerId = ValueHelper.readCursorUuid(c, "GSID");
            doc.companyId = ValueHelper.readCursorUuid(c, "CKID");
            doc.salesmanId = ValueHelper.readCursorUuid(c, "YWYID");
            doc.createTime = ValueHelper.readCursorDate(c, "RQ");
            doc.address = c.getString(c.getColumnIndex("ZDR"));
            doc.memo = c.getString(c.getColumnIndex("PDR"));
            doc.mobile = c.getString(c.getColumnIndex("BZ"));
        }
        c.close();
        return doc;
    }

    /**
     * Sends the header and all its lines as one JSON request and waits at most 20 seconds. It
     * returns true only when the result code is 0. A timeout, a thrown exception or a null result
     * all end in false.
     */
    public boolean uploadOrder(SalesOrderHeader order) {
        Callable<Settings2> worker = new Callable<Settings2>() {
            @Override
            public Settings2 call() {
                JsonObject params = new JsonObject();
                ValueHelper.addJsonValue(order.id, params, "ID");
                ValueHelper.addJsonValue(order.customerId, params, "GSID");
                ValueHelper.addJsonValue(order.companyId, params, "ckid");
                ValueHelper.addJsonValue(order.salesmanId, params, "ywyid");
                ValueHelper.addJsonValue(order.createTime, params, "rq");
                params.addProperty("zdr", order.address);
                params.addProperty("pdr", order.memo);
                params.addProperty("bz", order.mobile);
                ValueHelper.addJsonValue(order.isUploaded, params, "sfsc");
                params.addProperty("isExamine", Boolean.valueOf(order.isDeleted));
                ValueHelper.addJsonValue(order.sourceId, params, "shrid");
                params.addProperty("qrr", order.contact);
                ValueHelper.addJsonValue(order.updateTime, params, "shrq");
                params.addProperty("djly", Integer.valueOf(order.status));
                JsonArray lines = new JsonArray();
                for (SalesSummary summary : order.lines) {
                    JsonObject line = new JsonObject();
                    ValueHelper.addJsonValue(summary.id, line, "ID");
                    ValueHelper.addJsonValue(summary.customerId, line, "ZBID");
                    ValueHelper.addJsonValue(summary.salesmanId, line, "cpid");
                    ValueHelper.addJsonValue(summary.startDate, line, "rq");
                    // The production date is written as a date-only string, while the other dates
                    // go through ValueHelper.addJsonValue.
                    line.addProperty("scrq", DateUtils.formatDate(summary.endDate));
                    ValueHelper.addJsonValue(summary.totalAmount, line, "zmsl");
                    ValueHelper.addJsonValue(summary.totalTax, line, "pdsl");
                    line.addProperty("bz", summary.remark);
                    ValueHelper.addJsonValue(summary.posted, line, "sfsc");
                    ValueHelper.addJsonValue(summary.closed, line, "sfpd");
                    // Each line's balance must be set before upload, because toPlainString is
                    // called on it directly.
                    line.addProperty("spsl", summary.balance.toPlainString());
                    lines.add(line);
                }
                params.add("pdcbs", lines);
                // The JSON text is DES-encrypted with DesUtils.KEY before being handed to
                // ValueHelper.createQuery with the api_XSDD_saveKCPD name.
                return ValueHelper.createQuery("api_XSDD_saveKCPD", DesUtils.encrypt(params.toString(), DesUtils.KEY));
            }
        };
        // Runs on the shared thread pool so the caller only blocks for the bounded wait below.
        Future<Settings2> m = CurrentApplication.threadPool.submit(worker);
        try {
            Settings2 result = m.get(20, TimeUnit.SECONDS);
            if (result.code == 0) return true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Returns every XS_PDCB line whose ZBID equals the given id. The list is empty when none
     * match.
     */
    public List<SalesSummary> findItems(UUID customerId) {
        // The tab pieces separate [SFPD], FROM and where; without them the SQL words would run
        // together.
        String sql = "SELECT [ID],[ZBID],[CPID],[RQ],[SCRQ],[ZMSL],[PDSL],[SPSL],[BZ],[SFSC],[SFPD]" +
                "\t" +
                "FROM [XS_PDCB]" +
                "\t" +
                "where zbid = ?";
        String[] args = new String[]{customerId.toString()};

        ArrayList<SalesSummary> summaryList = new ArrayList<>();
        Cursor c = DbUtils.rawQueryWithArgs(sql, args);
        while (c.moveToNext()) {
            SalesSummary summary = new SalesSummary();
            summary.id = ValueHelper.readCursorUuid(c, "ID");
            summary.customerId = ValueHelper.readCursorUuid(c, "ZBID");
            summary.salesmanId = ValueHelper.readCursorUuid(c, "CPID");
            summary.startDate = ValueHelper.readCursorDate(c, "RQ");
            summary.endDate = ValueHelper.readCursorDate(c, "SCRQ");
            summary.totalAmount = ValueHelper.readCursorDecimal(c, "ZMSL");
            summary.totalTax = ValueHelper.readCursorDecimal(c, "PDSL");
            summary.balance = ValueHelper.readCursorDecimal(c, "SPSL");
            summary.remark = c.getString(c.getColumnIndex("BZ"));
            summary.posted = ValueHelper.readCursorBoolean(c, "SFSC");
            summary.closed = ValueHelper.readCursorBoolean(c, "SFPD");
            summaryList.add(summary);
        }

        c.close();
        return summaryList;
    }

    /**
     * Writes all lines first and then the header, all inside one transaction. On any exception the
     * transaction is rolled back and the exception is rethrown, so a partial order is never
     * committed.
     */
    public void saveOrder(SalesOrderHeader doc) {
        try {
            DbUtils.beginTransaction2();
            // Each line's customerId is stored as ZBID, which is the key findItems uses to read
            // the lines back.
            for (SalesSummary summary : doc.lines) {
                ContentValues values = new ContentValues();
                values.put("ID", summary.id.toString());
                values.put("ZBID", summary.customerId.toString());
                values.put("cpid", summary.salesmanId.toString());
                values.put("rq", DateUtils.formatDateTime(summary.startDate));
                values.put("scrq", DateUtils.formatDate(summary.endDate));
                // toPlainString keeps quantities free of exponent notation, so a value scaled as
                // 1E+2 is stored as "100".
                values.put("zmsl", summary.totalAmount.toPlainString());
                values.put("pdsl", summary.totalTax.toPlainString());
                values.put("bz", summary.remark);
                values.put("sfsc", ConvertUtils.boolToString(summary.posted));
                values.put("sfpd", ConvertUtils.boolToString(summary.closed));
                DbUtils.insert("xs_pdcb", values);
            }

            // The header row uses doc.id as ID, matching the ZBID written on each line above.
            ContentValues values = new ContentValues();
            values.put("ID", doc.id.toString());
            values.put("GSID", doc.customerId.toString());
            values.put("ckid", doc.companyId.toString());
            values.put("ywyid", doc.salesmanId.toString());
            values.put("rq", DateUtils.formatDateTime(doc.createTime));
            values.put("zdr", doc.address);
            values.put("pdr", doc.memo);
            values.put("bz", doc.mobile);
            values.put("sfsc", ConvertUtils.boolToString(doc.isUploaded));
            DbUtils.insert("xs_pdzb", values);

            DbUtils.commitTransaction();
        } catch (Exception ex) {
            DbUtils.rollbackTransaction();
            throw ex;
        }
    }
}
