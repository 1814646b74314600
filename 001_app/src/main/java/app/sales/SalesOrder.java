/*
 * Models a sales order header with its detail lines and settlement records. toJson turns the
 * header, the detailItems list and the warehouseItems list into one Gson object with nested
 * hhddcbs and ckcwbs arrays; findById loads only the header from the local XS_HHDD table.
 * queryCountSummary asks the server for today's order count and total on a pool thread, waits up
 * to three seconds, and on any failure computes the figures from local tables instead.
 */
package app.sales;

import android.database.Cursor;

import app.config.AppConfig;
import app.data.Row;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import com.ixrilor.fenxiao.application.CurrentApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SalesOrder
{

    /**
     * Every field gets a value here, including both empty lists, so toJson's loops and the
     * toString on settlementCustomerId have something to work on for a new order; payType starts
     * at 2401.
     */
    public SalesOrder()
    {
        recordId = GuidHelper.emptyGuid();
        groupId = GuidHelper.emptyGuid();
        sybId = GuidHelper.emptyGuid();
        customerId = GuidHelper.emptyGuid();
        date = DateUtils.now();
        salesmanId = GuidHelper.emptyGuid();
        deleted = false;
        exchangeFlag = 0;
        exchangeOrderId = GuidHelper.emptyGuid();
        totalAmount = BigDecimal.ZERO;
        operator = "";
        remark = "";
        receivedAmount = BigDecimal.ZERO;
        receivableFee = BigDecimal.ZERO;
        payType = 2401;
        unpaidAmount = BigDecimal.ZERO;
        mobileId = "";
        voided = false;
        remainAmount = BigDecimal.ZERO;
        remainQty = 0;
        settlementCustomerId = GuidHelper.emptyGuid();
        note = "";
        warehouseItems = new ArrayList<>();
        detailItems = new ArrayList<>();
    }

    // 单据ID
    public UUID recordId;
    // 集团ID
    public UUID groupId;
    public UUID sybId;
    // 客户ID
    public UUID customerId;
    // 日期
    public Date date;
    // 业务员ID
    public UUID salesmanId;
    // 删除标志
    public boolean deleted;
    // 换货标志
    public int exchangeFlag;
    // 换货单号
    public UUID exchangeOrderId;
    // 总金额
    public BigDecimal totalAmount;
    // 经办人
    public String operator;
    // 备注
    public String remark;
    // 实收金额
    public BigDecimal receivedAmount;
    // 实收费用
    public BigDecimal receivableFee;
    //SKSKFS    int    收款方式
    public int payType;
    // 欠款
    public BigDecimal unpaidAmount;
    // 安卓端检索号
    public String mobileId;
    // 是否作废
    public boolean voided;
    // 剩余金额
    public BigDecimal remainAmount;
    // 剩余数量
    public int remainQty;
    //jskhid            结算客户
    public UUID settlementCustomerId;
    public String note;

    /**
     * Serialized through SettlementRecord.toJson into the ckcwbs array.
     */
    public List<SettlementRecord> warehouseItems;
    /**
     * Serialized field by field into the hhddcbs array; findById does not fill it.
     */
    public List<SalesDetail> detailItems;

    /**
     * Keys mostly match the XS_HHDD column names used in findById, such as ID, KHID and ZJE, and
     * most values go through ValueHelper helpers that take the value, the target object and the
     * key.
     */
    public com.google.gson.JsonObject toJson()
    {
        com.google.gson.JsonObject objectJson = new com.google.gson.JsonObject();
        ValueHelper.putUuidParam(recordId, objectJson, "ID");
        ValueHelper.putUuidParam(groupId, objectJson, "GSID");
        ValueHelper.putUuidParam(sybId, objectJson, "SYBID");
        ValueHelper.putUuidParam(customerId, objectJson, "KHID");
        ValueHelper.putDateParam(date, objectJson, "RQ");
        ValueHelper.putUuidParam(salesmanId, objectJson, "YWYID");
        ValueHelper.putIntParam(exchangeFlag, objectJson, "HCBZ");
        ValueHelper.putUuidParam(exchangeOrderId, objectJson, "HCDID");
        ValueHelper.putDecimalParam(totalAmount, objectJson, "ZJE");
        objectJson.addProperty("CZR", operator);
        objectJson.addProperty("BZ", remark);
        ValueHelper.putDecimalParam(receivedAmount, objectJson, "SKJE");
        ValueHelper.putDecimalParam(receivableFee, objectJson, "SKFY");
        ValueHelper.putIntParam(payType, objectJson, "SKSKFS");
        ValueHelper.putDecimalParam(unpaidAmount, objectJson, "YSK");
        objectJson.addProperty("mobileId", mobileId);
        ValueHelper.putBoolParam(voided, objectJson, "sfzf");
        ValueHelper.putDecimalParam(remainAmount, objectJson, "SYJE");
        ValueHelper.putIntParam(remainQty, objectJson, "SYSL");
        // Written with toString() directly, so settlementCustomerId must not be null; the
        // constructor sets it to an empty guid.
        objectJson.addProperty("jskhid", settlementCustomerId.toString());

        //detail数据
        com.google.gson.JsonArray hhddcbs = new com.google.gson.JsonArray();
        for (SalesDetail detail : detailItems)
        {
            com.google.gson.JsonObject detailJson = new com.google.gson.JsonObject();
            ValueHelper.putUuidParam(detail.recordId, detailJson, "ID");
            ValueHelper.putUuidParam(detail.mainId, detailJson, "HHZBID");
            ValueHelper.putUuidParam(detail.brandId, detailJson, "PPID");
            ValueHelper.putUuidParam(detail.productId, detailJson, "CPID");
            ValueHelper.putIntParam(detail.quantity, detailJson, "SL");
            ValueHelper.putDecimalParam(detail.amount, detailJson, "JE");
            // SFSC is added as a JSON boolean straight from the field, not through putBoolParam.
            detailJson.addProperty("SFSC", Boolean.valueOf(detail.deleted));
            ValueHelper.putUuidParam(detail.groupId, detailJson, "GSID");
            detailJson.addProperty("BZ", detail.remark);
            ValueHelper.putBoolParam(detail.voided, detailJson, "sfzf");
            ValueHelper.putIntParam(detail.saleType, detailJson, "xslx");
            // TZSL here and SYJE below are added as raw BigDecimal numbers with addProperty
            // instead of the ValueHelper decimal helper.
            detailJson.addProperty("TZSL", detail.adjustQty);
            ValueHelper.putDecimalParam(detail.adjustAmount, detailJson, "TZJE");
            ValueHelper.putIntParam(detail.remainQty, detailJson, "SYSL");
            detailJson.addProperty("SYJE", detail.remainAmount);
            hhddcbs.add(detailJson);
        }
        objectJson.add("hhddcbs", hhddcbs);

        //settlement record数据
        com.google.gson.JsonArray ckcwbs = new com.google.gson.JsonArray();
        // Each record serializes itself; the array keeps the list order.
        for (SettlementRecord record : warehouseItems)
        {
            com.google.gson.JsonObject recordJson = record.toJson();
            ckcwbs.add(recordJson);
        }
        objectJson.add("ckcwbs", ckcwbs);

        return objectJson;
    }

    /**
     * Reads the header row by column name, so column order in the select does not matter, and
     * returns null when no row matches. remainQty and note are not selected and keep their
     * constructor values 0 and empty string, and both item lists stay empty.
     */
    public static SalesOrder findById(UUID id)
    {
        String sql = "SELECT [ID],[GSID],[SYBID],[KHID],[RQ],[YWYID],[SFSC],[HCBZ],[HCDID]\n" +
                ",[ZJE],[CZR],[BZ],[SKJE],[SKFY],[SKSKFS],[YSK],[mobileId],[sfzf]\n" +
                ",[SYJE],[jskhid]\n" +
                "FROM [XS_HHDD]\n" +
                " where id = ?";

        Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{id.toString()});
        SalesOrder order = null;
        if (cursor.moveToNext())
        {
            order = new SalesOrder();
            order.recordId = ValueHelper.readCursorUuid(cursor, "ID");
            order.groupId = ValueHelper.readCursorUuid(cursor, "GSID");
            order.sybId = ValueHelper.readCursorUuid(cursor, "SYBID");
            order.customerId = ValueHelper.readCursorUuid(cursor, "KHID");
            order.date = ValueHelper.readCursorDate(cursor, "RQ");
            order.salesmanId = ValueHelper.readCursorUuid(cursor, "YWYID");
            order.deleted = ValueHelper.readCursorBoolean(cursor, "SFSC");
            order.exchangeFlag = ValueHelper.readCursorInt(cursor, "HCBZ");
            order.exchangeOrderId = ValueHelper.readCursorUuid(cursor, "HCDID");
            order.totalAmount = ValueHelper.readCursorDecimal(cursor, "ZJE");
            // CZR, BZ and mobileId are read as raw strings and come back null when the column is
            // null.
            order.operator = cursor.getString(cursor.getColumnIndex("CZR"));
            order.remark = cursor.getString(cursor.getColumnIndex("BZ"));
            order.receivedAmount = ValueHelper.readCursorDecimal(cursor, "SKJE");
            order.receivableFee = ValueHelper.readCursorDecimal(cursor, "SKFY");
            order.payType = ValueHelper.readCursorInt(cursor, "SKSKFS");
            order.unpaidAmount = ValueHelper.readCursorDecimal(cursor, "YSK");
            order.mobileId = cursor.getString(cursor.getColumnIndex("mobileId"));
            order.voided = ValueHelper.readCursorBoolean(cursor, "sfzf");
            order.remainAmount = ValueHelper.readCursorDecimal(cursor, "SYJE");
            order.settlementCustomerId = ValueHelper.readCursorUuid(cursor, "jskhid");
        }
        cursor.close();

        return order;
    }

    /**
     * Returns an AmountRecord whose count and amount come from the server when it answers within
     * three seconds, else from local queries. show会车 is sent as hcshow 1 or 0, and when false the
     * fallback keeps only rows whose hcdid equals the fixed literal.
     */
    public static AmountRecord queryCountSummary(final UUID customerId, final UUID salesmanId, final boolean show会车)
    {
        // Both bounds are the same moment, so the server request has ksrq equal to jsrq and covers
        // a single day.
        final Date startDate = DateUtils.now();
        final Date endDate = DateUtils.now();
        AmountRecord summary = new AmountRecord();

        // The lambda runs on CurrentApplication.threadPool and returns the Settings2 from
        // requestWithTimeout; a JSON error inside it surfaces as an ExecutionException from get().
        Future<Settings2> resultFuture = CurrentApplication.threadPool.submit(() ->
        {
            JSONObject json = new JSONObject();
            json.put("khid", customerId.toString());
            json.put("ywyid", salesmanId.toString());
            json.put("ksrq", DateUtils.formatDate(startDate));
            json.put("jsrq", DateUtils.formatDate(endDate));
            json.put("hcshow", show会车 ? "1" : "0");

            ArchiveDownloader downloader = new ArchiveDownloader();
            String param = DesUtils.encrypt(json.toString(), DesUtils.KEY);
            return downloader.requestWithTimeout("count_xs_hhdd", param);
        });
        try
        {

            // get() throws TimeoutException after 3000 ms, which the catch below turns into the
            // local fallback; the submitted task is not cancelled and may still finish in the
            // background. A null result also ends up there through a NullPointerException on
            // result.source.
            Settings2 result = resultFuture.get(3000, TimeUnit.MILLISECONDS);
            Row row = result.source.getTable(0).getRow(0);

            // The summary comes from the first row of the first table, fields ts and zje.
            summary.count = row.getInt(row.table.getFieldIndex("ts"));
            // ROUND_UP moves any extra digit away from zero, for example 12.341 becomes 12.35.
            summary.amount = row.getDecimal(row.table.getFieldIndex("zje"), -1).setScale(2, BigDecimal.ROUND_UP);
        }
        catch (Exception ignore)
        {
            String querySql = "select count(*) from XS_HHDD where RQ >= ? AND RQ <= ? ";
            // The KHID filter is added only for a customerId other than GuidHelper.emptyGuid();
            // the id text is concatenated into the SQL while the dates stay bound arguments.
            if (!customerId.equals(GuidHelper.emptyGuid()))
            {
                querySql = ValueHelper.newBuilderPair(querySql, " AND KHID = '")
                        .append(customerId.toString())
                        .append("' ").toString();
            }
            if (!show会车)
            {
                querySql = ValueHelper.concatStrings(querySql, " and hcdid = '00000000-0000-0000-0000-000000000000'");
            }
            // The range runs from the formatted current date to the formatted next day, both
            // bounds inclusive.
            int orderCnt = DbUtils.queryInt(querySql, new String[]{
                    DateUtils.formatDate(startDate),
                    DateUtils.formatDate(DateUtils.addDays(startDate, 1))
            });
            // The amount comes from SalesQueries.querySalesAmountByCustomer for the current date
            // and AppConfig.getCustomerId(), rounded half up, for example 12.345 to 12.35 and
            // 12.344 to 12.34.
            BigDecimal totalSum = SalesQueries.querySalesAmountByCustomer(DateUtils.now(), AppConfig.getCustomerId(), "").setScale(2, BigDecimal.ROUND_HALF_UP);

            summary.count = orderCnt;
            summary.amount = totalSum;
        }
        return summary;
    }
}
