/*
 * Models one sales bill header, its detail lines and its settlement records, backed by the local
 * XS_CKZB table. findById loads a header row into a new instance. toJson packs the header, lines
 * and settlements into one JSON object. update writes back only the voucher number and void flag
 * whose change flags are set, and exists checks whether the id is stored. The flags
 * voucherNoChanged and voidedChanged tie loading, editing and update together, and update clears
 * both after every call. loadSalesSummary counts today's bills and totals their amount, asking the
 * server first within three seconds and then falling back to local SQL.
 */
package app.sales;

import static app.util.bind.ValueHelper.concatStrings;
import static app.util.bind.ValueHelper.newBuilderPair;
import static app.util.bind.ValueHelper.putBoolParam;
import static app.util.bind.ValueHelper.putDateParam;
import static app.util.bind.ValueHelper.putDecimalParam;
import static app.util.bind.ValueHelper.putIntParam;
import static app.util.bind.ValueHelper.putUuidParam;
import static app.util.bind.ValueHelper.readCursorBoolean;
import static app.util.bind.ValueHelper.readCursorDate;
import static app.util.bind.ValueHelper.readCursorDecimal;
import static app.util.bind.ValueHelper.readCursorInt;
import static app.util.bind.ValueHelper.readCursorUuid;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// 销售单主表
public class Bill2 {
    /**
     * Declared with the empty GUID, like companyId, ownerId and creatorId. The constructor leaves
     * these four as declared, and findById overwrites id and companyId from the row.
     */
    public UUID id = GuidHelper.emptyGuid(); //主表ID
    public UUID companyId = GuidHelper.emptyGuid(); //公司ID
    public UUID orderHeaderId;// 订单主表ID
    public UUID inWarehouseId; //入仓仓库ID
    public UUID warehouseId; //出仓仓库ID
    public UUID customerId; // 客户ID
    public UUID salesmanId; //业务员ID
    public int billType; // 销售单类型ID
    public String billName; //销售单类型名称
    public Date date; //单据日期
    public UUID vehicleId; //车辆ID
    public UUID operatorId; // 当前操作人员ID
    public String operatorName; // 当前操作人员名称


    public UUID settleCustomerId; //结算客户ID

    public BigDecimal points; //单据积分

    public BigDecimal salesmanCostAmount;  //   业务员成本额

    public String remark; //备注
    public boolean uploaded; //是否已上传
    public UUID printId; //模板ID

    public int documentSource; // 单据来源
    public UUID hcdid; // 红冲单ID

    public boolean hasCreditNote;

    public boolean voided; //是否作废
    public boolean voidedChanged; //sfzf 是否修改

    public boolean isLocked; // 是否已锁定


    public boolean isGift; // 是否赠品
    public boolean isPromotion; // 是否是促销订单
    public boolean isRecommended; // 是否开启商家推荐
    public boolean isQuoted; // 是否报价
    public String mobileId; // mobileid
    public int documentType; // 单据类型
    public UUID partnerSalesmanId; // 搭档业务员ID
    public UUID managerSalesmanId;  //管理搭档ID


    public BigDecimal totalAmount; //合计金额
    public BigDecimal paymentAmount; //收款金额
    public BigDecimal paymentFee; //收款费用
    public BigDecimal paidAmount;//实际交款金额

    public BigDecimal receivableAmount;//应收款

    public BigDecimal customerBalance; //客户当前余额

    public BigDecimal customerPointRate; //客户积分系数


    public BigDecimal grossProfit; //毛利

    /**
     * The constructor creates this list empty, and toJson walks it under the key ckmxb. findById
     * does not fill it, so a loaded bill carries no lines.
     */
    public List<SalesDetail2> details;
    /**
     * Also created empty by the constructor. toJson passes each entry to SettlementRecord.toJson
     * and stores the array under ckcwb.
     */
    public List<SettlementRecord> settlements;

    public String warehouseOrderNo;
    public int paymentType;
    public int paymentWay;
    public Date paymentDate;
    /**
     * Starts as an empty string. findById replaces it with the PZTDH column, which leaves it null
     * when that column is null.
     */
    public String voucherNo = "";
    /**
     * update reads this flag to decide whether to write pztdh, then resets it to false after every
     * call, whether or not a row matched.
     */
    public boolean voucherNoChanged = false;
    public String shortUrlKey;

    // Set by SaleOrderService's bill builders (createOrder, buildSaleBill, buildTerminalOrder);
    // these are not columns of XS_CKZB.
    public boolean isNew;
    public UUID salesPlanId, stockId, selectedPlanId, linkedId, exchangeBillId, sourceBillId;
    public String loginId;
    public int orgScCpId;
    public boolean isDelivery;
    public int orderSourceId;
    /**
     * Neither the constructor nor any method here assigns these decimals or those on the later
     * line, so they stay null unless a bill builder sets them. The header amounts, by contrast,
     * are zeroed.
     */
    public BigDecimal costAmount, totalCost;
    public UUID djbhf;
    public boolean hasCrossDivision, hasPriceChanged, hasPriceDiff, hasPriceLevel4, hasSaleType1202;
    public int statusCode;
    public boolean skipCheck;
    public UUID ownerId = GuidHelper.emptyGuid(), creatorId = GuidHelper.emptyGuid();
    public boolean checked, loaded;
    public UUID formId, salesId, shopId, saleId, shopNo, guideId, sn;
    public UUID cashierId;
    public boolean createDeliveryBill;
    public Date createTime;
    public BigDecimal deposit, offsetAmount, accountAmount, leftoverAmount, prepaidAmount, bankAmount;
    public boolean hasChangePrice, hasChangePriceNoCanUpdate, hasPlanDelivery;
    public UUID publishBranchId, sourceId;
    public int serialNo;
    public String sourceNo;
    public String orderSalesInfo;

    // 统计出仓单数量和金额，在线查询失败或超时时改查本地数据库
    public static AmountRecord loadSalesSummary(UUID customerId, UUID salesmanId, boolean showHc) {
        // Only assigned in the fallback branch.
        int count = 0;
        // dateFrom and dateTo are both the current time, so both queries cover one day. The remote
        // request sends that day as both ksrq and jsrq, while the local SQL spans from it to the
        // following day.
        Date dateFrom = DateUtils.now();
        Date dateTo = DateUtils.now();
        // The remote query is wrapped in a Callable so it can run on the shared thread pool and be
        // given up on by the timed get below. Its payload is a JSON object holding customer,
        // salesman, both dates and showhc as "1" or "0". The payload is encrypted with DesUtils
        // before ArchiveDownloader sends it under the count_xs_ckzb action.
        Callable<Settings2> callableResult = () -> {
            JSONObject queryObject = new JSONObject();
            queryObject.put("khid", customerId.toString());
            queryObject.put("ywyid", salesmanId.toString());
            queryObject.put("ksrq", DateUtils.formatDate(dateFrom));
            queryObject.put("jsrq", DateUtils.formatDate(dateTo));
            queryObject.put("showhc", showHc ? "1" : "0");
            return new ArchiveDownloader().requestWithTimeout("count_xs_ckzb", DesUtils.encrypt(queryObject.toString(), DesUtils.KEY));
        };

        // AmountRecord, not AmountRecord2, carries the two results. If the remote path sets count
        // and then fails on the amount, the fallback rewrites both fields, so the result never
        // mixes remote and local figures.
        AmountRecord rtn = new AmountRecord();
        Future<Settings2> task = CurrentApplication.threadPool.submit(callableResult);

        try {
            // Waits at most 3000 ms. A timeout, a failure inside the task, or any error while
            // reading the response table all fall through to the local query below.
            Settings2 sourceTable = task.get(3000, TimeUnit.MILLISECONDS);
            // Reads only the first row of the first table, taking the count from field ts and the
            // amount from field zje.
            Row sourceRow = sourceTable.source.getTable(0).getRow(0);
            rtn.count = sourceRow.getInt(sourceRow.table.getFieldIndex("ts"));
            // setScale(2, RoundingMode.UP) rounds away from zero: 12.341 becomes 12.35 and -12.341
            // becomes -12.35.
            rtn.amount = sourceRow.getDecimal(sourceRow.table.getFieldIndex("zje"), -1).setScale(2, RoundingMode.UP);
        } catch (Exception e) {
            // Both dates are bound as ? arguments, so the count covers rows whose RQ lies between
            // today and the day after, inclusive.
            String sql = "select count(*) from XS_CKZB where RQ >= ? AND RQ<= ? ";
            // The customer clause is added only for a non-empty customer id, and it is written
            // into the SQL text as a quoted literal. salesmanId is used by the remote query only.
            if (!customerId.equals(GuidHelper.emptyGuid())) {
                sql = newBuilderPair(sql, " AND KHID = '").append(customerId.toString()).append("'").toString();
            }
            // When showHc is false, a fixed condition on the hcdid column narrows the count. The
            // remote request receives the same choice through showhc.
            if (!showHc) {
                sql = concatStrings(sql, " and hcdid = '00000000-0000-0000-0000-000000000000' ");
            }
            count = DbUtils.queryInt(sql, new String[]{
                    DateUtils.formatDate(dateFrom),
                    DateUtils.formatDate(DateUtils.addDays(dateTo, 1))
            });
            // The local amount comes from SalesQueries.sumAmountByDate with the start date, 0 and
            // the customer id. It receives neither showHc nor the end date, and unlike the remote
            // amount it is not rescaled.
            BigDecimal amount = SalesQueries.sumAmountByDate(dateFrom, 0, customerId);
            rtn.count = count;
            rtn.amount = amount;
        }

        return rtn;
    }


    /**
     * Gives the header fields non-null defaults: ids the empty GUID, strings empty, dates
     * DateUtils.defaultDate(), amounts zero and both lists empty. As a result, hcdid, details and
     * settlements, which toJson dereferences directly, are never null on a new instance.
     */
    public Bill2() {
        orderHeaderId = GuidHelper.emptyGuid();
        inWarehouseId = GuidHelper.emptyGuid();
        warehouseId = GuidHelper.emptyGuid();
        customerId = GuidHelper.emptyGuid();
        salesmanId = GuidHelper.emptyGuid();
        billType = 0;
        billName = "";
        date = DateUtils.defaultDate();
        vehicleId = GuidHelper.emptyGuid();
        operatorId = GuidHelper.emptyGuid();
        operatorName = "";
        totalAmount = customerBalance = paidAmount = receivableAmount = grossProfit = BigDecimal.ZERO;
        remark = "";
        uploaded = false;
        voided = false;
        printId = GuidHelper.emptyGuid();
        customerPointRate = points = BigDecimal.ZERO;
        paymentFee = paymentAmount = paymentFee = BigDecimal.ZERO;
        paymentType = 0;
        hasCreditNote = false;
        hcdid = GuidHelper.emptyGuid();
        details = new ArrayList<SalesDetail2>();
        isLocked = false;
        warehouseOrderNo = "";
        shortUrlKey = "";


        mobileId = "";
        paymentWay = 0;
        paymentDate = DateUtils.defaultDate();
        partnerSalesmanId = GuidHelper.emptyGuid();
        documentType = 0;
        managerSalesmanId = GuidHelper.emptyGuid();
        settleCustomerId = GuidHelper.emptyGuid();

        isGift = false;
        isPromotion = false;
        isRecommended = false;
        isQuoted = false;
        salesmanCostAmount = BigDecimal.ZERO;


        voidedChanged = false;
        settlements = new ArrayList<>();
    }


    public JsonObject toJson() {

        // Keys are the storage column codes, in the mixed case written here. Numbers, dates, ids
        // and flags go through the ValueHelper put helpers, while strings are added as they stand.
        JsonObject json = new JsonObject();


        // 主表
        putUuidParam(id, json, "ID");
        putUuidParam(companyId, json, "GSID");
        putUuidParam(inWarehouseId, json, "RKCKID");
        putUuidParam(warehouseId, json, "CKCKID");
        putUuidParam(customerId, json, "KHID");
        putUuidParam(salesmanId, json, "YWYID");
        // billType is written as a decimal string via String.valueOf, not through putIntParam like
        // the other integers.
        json.addProperty("CKLXID", String.valueOf(billType));
        putDateParam(date, json, "RQ");
        putUuidParam(vehicleId, json, "CLID");
        putUuidParam(operatorId, json, "CZRID");
        json.addProperty("CZR", operatorName);

        json.addProperty("CKLXMC", billName);

        putUuidParam(orderHeaderId, json, "DDZBID");
        putUuidParam(printId, json, "PRINTID");
        putDecimalParam(totalAmount, json, "HJJE");
        putDecimalParam(customerPointRate, json, "KHJFXS");
        putDecimalParam(points, json, "JF");
        putDecimalParam(paymentAmount, json, "SKJE");
        putDecimalParam(paymentFee, json, "SKFY");
        putIntParam(paymentType, json, "SKSKFS");
        putDecimalParam(paidAmount, json, "sjk");
        putDecimalParam(receivableAmount, json, "YSK");

        putDecimalParam(grossProfit, json, "ML");
        putDecimalParam(customerBalance, json, "KHYE");

        putUuidParam(settleCustomerId, json, "JSKHID");

        putDecimalParam(salesmanCostAmount, json, "ywycbje");
        json.addProperty("BZ", remark);
        json.addProperty("mobileid", mobileId);

        putIntParam(paymentWay, json, "skfs");
        putDateParam(paymentDate, json, "skrq");
        putUuidParam(partnerSalesmanId, json, "psywyid");
        putIntParam(documentType, json, "djlx");
        putUuidParam(managerSalesmanId, json, "gcywyid");
        // The constructor does not set documentSource, so a new bill sends the int default 0.
        putIntParam(documentSource, json, "djly");
        putBoolParam(isGift, json, "SFYZP");
        putBoolParam(isPromotion, json, "SFYCX");
        putBoolParam(isRecommended, json, "SFYTJ");
        putBoolParam(isQuoted, json, "SFBJ");
        putBoolParam(hasCreditNote, json, "SFYXY");

        // hcdid is dereferenced directly, so it must not be null here. The constructor starts it
        // at the empty GUID.
        json.addProperty("hcdid", hcdid.toString());


        JsonArray detailArray = new JsonArray();
        // 详细
        for (SalesDetail2 detail : details) {
            JsonObject detailObj = new JsonObject();
            putUuidParam(detail.id, detailObj, "ID");
            putUuidParam(detail.salesBillId, detailObj, "CKZBID");
            putUuidParam(detail.productId, detailObj, "CPID");
            detailObj.addProperty("SCRQ", DateUtils.formatDate(detail.productionDate));
            putDecimalParam(detail.quantity, detailObj, "SL");
            putDecimalParam(detail.unitPrice, detailObj, "DJ");
            putDecimalParam(detail.amount, detailObj, "JE");
            putIntParam(detail.salesType, detailObj, "XSLX");
            putUuidParam(detail.orderBillId, detailObj, "DDZBID");
            putUuidParam(detail.brandId, detailObj, "PPID");
            putUuidParam(detail.reverseBillId, detailObj, "CXZBID");
            putUuidParam(detail.promotionGroup, detailObj, "PromotionGroup");
            detailObj.addProperty("dyyscrq", DateUtils.formatDate(detail.printDate));

            putDecimalParam(detail.quantityPointRatio, detailObj, "SLJFXS");
            putDecimalParam(detail.amountPointRatio, detailObj, "JEJFXS");
            putDecimalParam(detail.points, detailObj, "JF");
            putUuidParam(detail.warehouseId, detailObj, "CKCKID");
            putDecimalParam(detail.systemPrice, detailObj, "XTDJ");
            putIntParam(detail.saleType, detailObj, "SaleType");
            putUuidParam(detail.quoteType, detailObj, "bjlx");
            detailObj.addProperty("bz", detail.remark);
            putIntParam(detail.priceLevel, detailObj, "jgjb");
            putIntParam(detail.systemPriceLevel, detailObj, "xtdjjgjb");
            putDecimalParam(detail.factoryPrice, detailObj, "sccjdj");
            putIntParam(detail.factoryPriceLevel, detailObj, "sccjjgjb");
            putBoolParam(detail.isNew, detailObj, "isNew");

            putDecimalParam(detail.baseQuantity, detailObj, "DSL");
            putDecimalParam(detail.mainQuantity, detailObj, "ZSL");
            putDecimalParam(detail.salesQuantity, detailObj, "XSL");
            detailObj.addProperty("DDW", detail.baseUnit);
            detailObj.addProperty("ZDW", detail.mainUnit);
            detailObj.addProperty("XDW", detail.salesUnit);
            putIntParam(detail.unitType, detailObj, "xsdwlx");
            putUuidParam(detail.reverseNo, detailObj, "cxzh");
            putDecimalParam(detail.salesmanCost, detailObj, "ywycbj");
            putUuidParam(detail.deliveryPlanId, detailObj, "fhjhid");
            putUuidParam(detail.orderDetailId, detailObj, "DDCBID");
            putUuidParam(detail.exchangeId, detailObj, "dhcbid");
            detailObj.addProperty("hrscrq", DateUtils.formatDate(detail.hrDate));
            detailArray.add(detailObj);
        }

        // The header fields voided, voucherNo, uploaded, warehouseOrderNo and shortUrlKey are not
        // part of this JSON.
        json.add("ckmxb", detailArray);
        JsonArray settlementArray = new JsonArray();
        for (SettlementRecord settlement : settlements) {
            settlementArray.add(settlement.toJson());
        }
        json.add("ckcwb",settlementArray);

        return json;
    }

    /**
     * Writes back only the columns whose change flag is set: pztdh from voucherNo and sfzf from
     * voided. With neither flag set, an empty value set goes to DbUtils.update2.
     */
    public boolean update() {
        ContentValues cv = new ContentValues();
        if (voucherNoChanged) {
            cv.put("pztdh", voucherNo);
        }
        if (voidedChanged) {
            cv.put("sfzf", ConvertUtils.boolToString(voided));
        }
        // Matches on this bill's id. Both flags are cleared below even when no row matched, so the
        // same change is not written again on the next call.
        int count = DbUtils.update2("xs_ckzb", cv, " id = ? ", new String[]{id.toString()});
        voucherNoChanged = false;
        voidedChanged = false;
        // True when at least one row was updated.
        return count > 0;
    }


    /**
     * Returns null when no XS_CKZB row has the given id. Otherwise only the first row is read, and
     * the cursor is closed before returning.
     */
    public static Bill2 findById(UUID uuid) {
        Bill2 record = null;
        String sql = "SELECT [Id] ,[GSID] ,[DDZBID],[RKCKID],[CKCKID],[KHID],[YWYID],[CKLXID],[CKLXMC],[RQ]\n" +
                ",[HJJE],[KHYE],[SJK],[YSK],[ML],[BZ],[CLID],[CZRID],[CZR],[SFSC],[SFWC],[PRINTID],[KHJFXS]\n" +
                ",[JF],[HCDID],[SaleType],[SKJE],[SKFY],[SKSKFS],[djly],[sfzf],[mobileId],[skfs],[skrq]\n" +
                ",[psywyid],djlx as djlx,[GCYWYID],[jskhid],[SFYZP],[SFYCX],[SFYTJ],[SFBJ],[YWYCBJE],[SFYXY]\n" +
                ",[PZTDH],[ckdh],[ShortUrlKey]\n" +
                "\tFROM [XS_CKZB]  where id = ?";
        Cursor c = DbUtils.rawQueryWithArgs(sql, new String[]{uuid.toString()}) ;
        if (c.moveToNext()) {
            record = new Bill2();
            record.id = readCursorUuid(c, "Id"); // 主表ID
            record.companyId = readCursorUuid(c, "GSID");
            record.orderHeaderId = readCursorUuid(c, "DDZBID");
            record.inWarehouseId = readCursorUuid(c, "RKCKID");
            record.warehouseId = readCursorUuid(c, "CKCKID");
            record.customerId = readCursorUuid(c, "KHID");
            record.salesmanId = readCursorUuid(c, "YWYID");
            record.billType = readCursorInt(c, "CKLXID");
            // Text columns such as CKLXMC, BZ, CZR, mobileId, ckdh and ShortUrlKey are read with
            // getString and may come back null, unlike the constructor's empty-string defaults.
            record.billName = c.getString(c.getColumnIndex("CKLXMC"));
            record.date = readCursorDate(c, "RQ");
            record.totalAmount = readCursorDecimal(c, "HJJE");
            record.customerBalance = readCursorDecimal(c, "KHYE");
            record.paidAmount = readCursorDecimal(c, "SJK");
            record.receivableAmount = readCursorDecimal(c, "YSK");
            record.grossProfit = readCursorDecimal(c, "ML");
            record.remark = c.getString(c.getColumnIndex("BZ"));
            record.vehicleId = readCursorUuid(c, "CLID");
            record.operatorId = readCursorUuid(c, "CZRID");
            record.operatorName = c.getString(c.getColumnIndex("CZR"));
            record.uploaded = readCursorBoolean(c, "SFSC");
            ConvertUtils.toBoolean(c.getString(c.getColumnIndex("SFWC"))); // 字段没用
            record.printId = ConvertUtils.toUuid(c.getString(c.getColumnIndex("PRINTID")));
            record.customerPointRate = readCursorDecimal(c, "KHJFXS");
            record.points = readCursorDecimal(c, "JF");
            record.hcdid = readCursorUuid(c, "HCDID");

            ConvertUtils.toInt(c.getString(c.getColumnIndex("SaleType")));
            record.paymentAmount = ConvertUtils.toBigDecimalOrZero(c.getString(c.getColumnIndex("SKJE")));
            record.paymentFee = readCursorDecimal(c, "SKFY");
            record.paymentType = readCursorInt(c, "SKSKFS");
            record.documentSource = readCursorInt(c, "djly");

            record.voided = readCursorBoolean(c, "sfzf");
            record.voidedChanged = true;

            record.mobileId = c.getString(c.getColumnIndex("mobileId"));
            record.paymentWay = readCursorInt(c, "skfs");
            record.paymentDate = readCursorDate(c, "skrq");
            record.partnerSalesmanId = readCursorUuid(c, "psywyid");
            record.documentType = readCursorInt(c, "djlx");
            record.managerSalesmanId = readCursorUuid(c, "GCYWYID");

            record.settleCustomerId = readCursorUuid(c, "jskhid");
            record.isGift = readCursorBoolean(c, "SFYZP");
            record.isPromotion = readCursorBoolean(c, "SFYCX");
            record.isRecommended = readCursorBoolean(c, "SFYTJ");
            record.isQuoted = readCursorBoolean(c, "SFBJ");
            record.salesmanCostAmount = readCursorDecimal(c, "YWYCBJE");
            record.hasCreditNote = readCursorBoolean(c, "SFYXY");

            // voucherNo is compared against its empty-string default. A null column makes equals
            // return false, so voucherNo becomes null.
            String newValue = c.getString(c.getColumnIndex("PZTDH"));
            if (!record.voucherNo.equals(newValue)) {
                record.voucherNo = newValue;
                record.voucherNoChanged = true;
            }
            record.warehouseOrderNo = c.getString(c.getColumnIndex("ckdh"));
            record.shortUrlKey = c.getString(c.getColumnIndex("ShortUrlKey"));

            // Both change flags are cleared last, overriding the true values set above. A freshly
            // loaded bill therefore makes update write nothing until a caller sets a flag.
            record.voucherNoChanged = false;
            record.voidedChanged = false;
        }
        c.close();
        return record;
    }

    // 判断记录是否存在
    public boolean exists() {
        // id must be non-null, because its string form is the only bound argument passed to
        // DbUtils.queryBoolean.
        String mSql = "select 1 from xs_ckzb where id =?";
        return DbUtils.queryBoolean(mSql, new String[]{id.toString()});
    }

}
