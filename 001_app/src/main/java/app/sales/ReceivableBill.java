/*
 * Represents one receivable bill header together with its detail rows. The bill can be read from a
 * cursor row, written into the local cw_cqkdzb and cw_cqkdcb tables, or serialized to JSON. The
 * cursor constructor fills the header and looks up a delivery plan id. getItems loads the detail
 * rows on first use and keeps them in items. save writes the header, then the history copies and
 * any return-plan adjustment, then each detail row with its XS_PPKHYE balance change through one
 * BrandBalanceDao. toJson emits the header fields plus the rows under cqkdcbs. Both save and
 * toJson read type.code, so type must be set before either is called.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppConfig;
import app.config.PaymentType;
import app.config.UserSession;
import app.sales.query.BrandBalanceDao;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Column keys used by save and toJson are the local table's own names (lx, wldwid, ppid and so
 * on). docNo, memo, deptId, cashierId, verified and updateTime are filled from the cursor but are
 * not written by save.
 */
public class ReceivableBill {
    /**
     * The default constructor leaves type null, while save and toJson dereference type.code, so
     * callers must assign it first. It also selects the branch save takes (YSK, YBFYD, SQK).
     */
    public PaymentType type;
    public BigDecimal amount;
    public BigDecimal shippedAmount;
    /**
     * Written as a plain decimal string under skfs, and the default constructor seeds it with
     * 2401.
     */
    public int payMethod;
    public BigDecimal receivedAmount;
    public BigDecimal fee;
    public String memo;
    public String note;
    public String operator;
    public Date operateDate;
    public UUID cashierId;
    public UUID warehouseId;
    public UUID salesmanId;
    public boolean verified;
    public BigDecimal balanceAmount;
    public UUID departmentId;
    public String mobileId;
    public BigDecimal receivable;
    public BigDecimal discountAmount;
    public UUID printId;
    public UUID deliveryPlanId;
    /**
     * The cached detail rows. getItems replaces this list only when the query returns at least one
     * row, so rows added by a caller before the first getItems call are kept and never queried
     * over.
     */
    public List<SalesRecord> items;
    /**
     * Persisted as sfsc by save through ConvertUtils.boolToString and as a JSON boolean by toJson.
     */
    public boolean needsSync;
    public UUID recordId;
    public String docNo;
    public UUID customerId;
    public UUID brandId;
    public Date updateTime;
    public UUID deptId;
    public UUID accountId;
    public UUID ownerCompanyId;

    /**
     * Gives every field except type a default value: UUIDs are set to GuidHelper.emptyGuid(),
     * amounts to zero, strings to empty, operateDate to now and updateTime to
     * DateUtils.defaultDate(). Code that later compares ids against emptyGuid(), such as the
     * deliveryPlanId check in save, relies on these defaults.
     */
    public ReceivableBill() {
        this.recordId = GuidHelper.emptyGuid();
        this.docNo = "";
        this.customerId = GuidHelper.emptyGuid();
        this.brandId = GuidHelper.emptyGuid();
        this.deptId = GuidHelper.emptyGuid();
        this.accountId = GuidHelper.emptyGuid();
        this.amount = BigDecimal.ZERO;
        this.shippedAmount = BigDecimal.ZERO;
        this.payMethod = 2401;
        this.receivedAmount = BigDecimal.ZERO;
        this.fee = BigDecimal.ZERO;
        this.memo = "";
        this.note = "";
        this.operator = "";
        this.operateDate = DateUtils.now();
        this.cashierId = GuidHelper.emptyGuid();
        this.warehouseId = GuidHelper.emptyGuid();
        this.salesmanId = GuidHelper.emptyGuid();
        this.verified = false;
        this.balanceAmount = BigDecimal.ZERO;
        this.updateTime = DateUtils.defaultDate();
        this.departmentId = GuidHelper.emptyGuid();
        this.mobileId = "";
        this.receivable = BigDecimal.ZERO;
        this.discountAmount = BigDecimal.ZERO;
        this.printId = GuidHelper.emptyGuid();
        this.deliveryPlanId = GuidHelper.emptyGuid();
        this.items = new ArrayList<>();
        this.needsSync = false;
        DateUtils.defaultDate();
        this.ownerCompanyId = GuidHelper.emptyGuid();
    }

    /**
     * Reads columns by position: indices 0 to 22, 24, and 26 to 29. Indices 23 and 25 are skipped,
     * so the caller's select must keep exactly that column order. Calling this() first means any
     * field not read here keeps its default, including type if the code lookup yields nothing.
     */
    public ReceivableBill(Cursor cursor) {
        this();
        this.recordId = ConvertUtils.toUuid(cursor.getString(0));
        this.docNo = cursor.getString(1);
        this.type = PaymentType.fromCode(ConvertUtils.toInt(cursor.getString(2)));
        this.customerId = ConvertUtils.toUuid(cursor.getString(3));
        this.brandId = ConvertUtils.toUuid(cursor.getString(4));
        this.deptId = ConvertUtils.toUuid(cursor.getString(5));
        this.accountId = ConvertUtils.toUuid(cursor.getString(6));
        this.amount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(7));
        this.shippedAmount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(8));
        this.payMethod = ConvertUtils.toInt(cursor.getString(9));
        this.receivedAmount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(10));
        this.fee = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(11));
        this.memo = cursor.getString(12);
        this.updateTime = ConvertUtils.toDate((Object)cursor.getString(13));
        // The note goes through setNote so that a loaded note is sanitized in the same way as one
        // set later.
        this.setNote(cursor.getString(14));
        this.operator = cursor.getString(15);
        this.operateDate = ConvertUtils.toDate((Object)cursor.getString(16));
        this.cashierId = ConvertUtils.toUuid(cursor.getString(17));
        this.warehouseId = ConvertUtils.toUuid(cursor.getString(18));
        this.salesmanId = ConvertUtils.toUuid(cursor.getString(19));
        this.verified = ConvertUtils.toBoolean((Object)cursor.getString(20));
        this.balanceAmount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(21));
        this.verified = ConvertUtils.toBoolean((Object)cursor.getString(20));
        this.balanceAmount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(21));
        this.ownerCompanyId = ConvertUtils.toUuid(cursor.getString(22));
        // departmentId comes from column 24 and is written back as hcdid, while deptId (column 5)
        // is held only in memory.
        this.departmentId = ConvertUtils.toUuid(cursor.getString(24));
        this.mobileId = cursor.getString(26);
        this.receivable = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(27));
        this.discountAmount = ConvertUtils.toBigDecimalOrZero((Object)cursor.getString(28));
        this.printId = ConvertUtils.toUuid(cursor.getString(29));
        // This must come after recordId is assigned, because the lookup selects fhjhid from
        // cw_cqkdcb using this bill's id as zbid.
        this.deliveryPlanId = DbUtils.queryUuid("select fhjhid from cw_cqkdcb where zbid = ?", new String[]{this.recordId.toString()});
    }

    /**
     * Queries CW_CQKDCB for rows whose zbid equals recordId, but only while items is empty. A bill
     * with no stored rows therefore runs the query again on every call, including the calls made
     * by save and toJson.
     */
    public List<SalesRecord> getItems() {
        if (this.items.size() <= 0) {
            // Each cursor row is handed to SalesRecord(Cursor) in this select's column order.
            // Reordering the column list changes what each position holds.
            Cursor rawQueryWithArgs = DbUtils.rawQueryWithArgs("SELECT [ID] " +
                    " ,[ZBID] " +
                    " ,[JDFX] " +
                    " ,[KMID] " +
                    " ,[JE] " +
                    " ,[CZRQ] " +
                    " ,[HCDID] " +
                    " ,[ZY] " +
                    " ,[TZJE] " +
                    " ,[SYJE] " +
                    " ,[gxsj] " +
                    " ,[CompanyGuid] " +
                    " ,[sfzf] " +
                    " ,[YISKYDID] " +
                    " ,[YISKID] " +
                    " ,[SHRQ] " +
                    " ,[SFSC] " +
                    " ,[SFZWYSK] " +
                    " ,[CQKDZBID] " +
                    " ,[FHJHID]" +
                    " FROM [CW_CQKDCB] where zbid = ? ", new String[]{this.recordId.toString()});
            ArrayList<SalesRecord> list = new ArrayList<>();
            while (rawQueryWithArgs.moveToNext()) {
                list.add(new SalesRecord(rawQueryWithArgs));
            }
            rawQueryWithArgs.close();
            // An empty result keeps the existing empty list rather than replacing it.
            if (list.size() > 0) {
                this.items = list;
            }
        }
        return this.items;
    }

    /**
     * Order matters here. The header insert comes first because the YSK history copy selects from
     * cw_cqkdzb by ID. Each detail insert likewise precedes the history copies that select it back
     * from cw_cqkdcb. Balance changes are applied per row, so a bill with three rows of 10, 20 and
     * 30 moves the brand balance by 60 in total.
     */
    public void save() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.recordId.toString());
        contentValues.put("lx", "" + this.type.code);
        contentValues.put("wldwid", this.customerId.toString());
        contentValues.put("ppid", this.brandId.toString());
        contentValues.put("kmid", this.accountId.toString());
        // je, sjje, skje, ysk and yhje are rounded to two places, half-up, before they are stored.
        // For example, 12.345 is written as "12.35". skfy and syje are written unscaled.
        contentValues.put("je", this.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        contentValues.put("sjje", this.shippedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        contentValues.put("skfs", "" + this.payMethod);
        contentValues.put("skje", this.receivedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        contentValues.put("skfy", this.fee.toPlainString());
        contentValues.put("bz", this.note);
        contentValues.put("czr", this.operator);
        contentValues.put("czrq", DateUtils.formatDateTime(this.operateDate));
        contentValues.put("ywyid", this.salesmanId.toString());
        contentValues.put("syje", this.balanceAmount.toPlainString());
        // gxsj is stored as a fixed constant rather than from updateTime.
        contentValues.put("gxsj", "2000-01-01");
        ValueHelper.putUuidValues(this.ownerCompanyId, contentValues, "companyGuid", "sfzf", "0");
        contentValues.put("hcdid", this.departmentId.toString());
        contentValues.put("sfsc", ConvertUtils.boolToString(this.needsSync));
        contentValues.put("mobileID", this.mobileId);
        contentValues.put("ysk", this.receivable.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        contentValues.put("yhje", this.discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        contentValues.put("ckid", this.warehouseId.toString());
        contentValues.put("printid", this.printId.toString());
        DbUtils.insert("cw_cqkdzb", contentValues);
        // Only YSK bills copy the just-inserted header row into CW_CQKDZBHIS, column for column.
        if (this.type == PaymentType.YSK) {
            DbUtils.executeStatement("insert into CW_CQKDZBHIS(ID,DJBH,LX,WLDWID,PPID,ZYID,KMID,JE,SJJE,SKFS,SKJE,SKFY,SHR,SHRQ,BZ,CZR,CZRQ,BMID,CKID,YWYID,IsExamine,SYJE,gxsj,CompanyGuid,sfzf,HCDID,sfsc,mobileID,ysk,yhje,PRINTID)" +
                    "select ID,DJBH,LX,WLDWID,PPID,ZYID,KMID,JE,SJJE,SKFS,SKJE,SKFY,SHR,SHRQ,BZ,CZR,CZRQ,BMID,CKID,YWYID,IsExamine,SYJE,gxsj,CompanyGuid,sfzf,HCDID,sfsc,mobileID,ysk,yhje,PRINTID " +
                    "FROM CW_CQKDZB WHERE ID = ?  ", new String[]{this.recordId.toString()});
        }
        // For a YBFYD bill linked to a delivery plan, the bill amount is subtracted from that
        // plan's remaining amount, and the agreement statistics are refreshed afterwards. For
        // example, remaining 500 minus amount 120 is saved as 380. The plan must exist, since
        // findById's result is used directly.
        if (this.type == PaymentType.YBFYD && !this.deliveryPlanId.equals(GuidHelper.emptyGuid())) {
            ReturnPlan byId = ReturnPlan.findById(this.deliveryPlanId);
            byId.setRemainingAmount(byId.remainingAmount.subtract(this.amount));
            byId.saveRemainingChanges();
            Agreement.refreshStatistics(byId.xyId);
        }
        // A single dao serves all rows, and each lookup re-reads the balance row. A row inserted
        // for an earlier detail is therefore found and updated by later ones instead of being
        // inserted again.
        BrandBalanceDao brandBalanceDao = new BrandBalanceDao();
        for (SalesRecord next : this.getItems()) {
            // Locked rows get a freshly generated authorId before the insert. The stored cqkdzbid
            // and the history header inserted below then share that id.
            if (next.locked) {
                next.authorId = GuidHelper.generateGuidNow();
            }
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("id", next.recordId.toString());
            contentValues2.put("zbid", next.sourceId.toString());
            contentValues2.put("je", next.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            contentValues2.put("czrq", DateUtils.formatDateTime(next.createDate));
            contentValues2.put("hcdid", next.salesmanId.toString());
            contentValues2.put("syje", next.remainAmount.toPlainString());
            contentValues2.put("gxsj", DateUtils.formatDateTime(next.dueDate));
            contentValues2.put("companyGuid", GuidHelper.emptyGuid().toString());
            contentValues2.put("sfzf", ConvertUtils.boolToString(next.voided));
            contentValues2.put("sfsc", ConvertUtils.boolToString(next.checked));
            contentValues2.put("sfzwysk", ConvertUtils.boolToString(next.locked));
            contentValues2.put("cqkdzbid", next.authorId.toString());
            contentValues2.put("fhjhid", next.approverId.toString());
            contentValues2.put("kmid", next.customerId.toString());
            contentValues2.put("YISKYDID", next.warehouseId.toString());
            contentValues2.put("YISKID", next.targetId.toString());
            DbUtils.insert("cw_cqkdcb", contentValues2);
            // For a locked row with a non-empty authorId, a history header is created from that
            // id. Its 14 placeholders are bound in order: je and syje both take the row's
            // remainAmount, and the operator, salesman and company come from UserSession. The
            // row's own history copy follows.
            if (next.locked && next.authorId.compareTo(GuidHelper.emptyGuid()) != 0) {
                DbUtils.executeStatement("insert into cw_cqkdzbhis (ID,LX,WLDWID,PPID,JE,SJJE,SKFS,SKJE,SKFY,BZ,CZR,CZRQ,YWYID,SYJE,gxsj,CompanyGuid,sfzf,HCDID,mobileID,ysk,yhje,SFSC)" +
                        "values(?,?,?,?,?,0,'2401',0,0,?,?,?,?,?,?,?,0,?,?,0,0,1)", new String[]{next.authorId.toString(), "1928", AppConfig.getCustomerId().toString(), next.trackingId.toString(), next.remainAmount.toPlainString(), "协议金额转预收", UserSession.sessionKey, DateUtils.getNowDateTime(), UserSession.salesmanGuid.toString(), next.remainAmount.toPlainString(), DateUtils.getNowDateTime(), UserSession.companyGuid.toString(), GuidHelper.emptyGuid().toString(), DeviceUtils.getDeviceId2()});
                // This copy stores syje in both the je and syje columns of cw_cqkdcbhis, so the
                // history shows the remaining amount rather than the row amount.
                DbUtils.executeStatement("insert into cw_cqkdcbhis (id,zbid,je,czrq,hcdid,syje,gxsj,companyGuid,sfzf,sfsc,sfzwysk,cqkdzbid,kmid)" +
                        "select id,zbid,syje,czrq,hcdid,syje,gxsj,companyGuid,sfzf,sfsc,sfzwysk,cqkdzbid,kmid from cw_cqkdcb where id = ? ", new String[]{next.recordId.toString()});
            }
            // YSK bills copy each detail row into cw_cqkdcbhis with its own je, separately from
            // the locked-row copy above.
            if (this.type == PaymentType.YSK) {
                DbUtils.executeStatement("insert into cw_cqkdcbhis (id,zbid,je,czrq,hcdid,syje,gxsj,companyGuid,sfzf,sfsc,sfzwysk,cqkdzbid,kmid)" +
                        "select id,zbid,je,czrq,hcdid,syje,gxsj,companyGuid,sfzf,sfsc,sfzwysk,cqkdzbid,kmid from cw_cqkdcb where id = ? ", new String[]{next.recordId.toString()});
            }
            // The row amount feeds the balance updates, so each row applies only its own amount.
            BigDecimal jine = next.amount;
            // For SQK bills, the target CW_YISK row's SFSR flag decides the direction of the
            // change to ye. With ye 1000 and a row amount of 200, ye becomes 1200 when SFSR is
            // true and 800 otherwise. The customer/brand balance then has totalPoints reduced and
            // totalQty increased by the same amount.
            if (this.type == PaymentType.SQK) {
                UUID yiskid = next.targetId;
                boolean booleanValue = DbUtils.queryBoolean("SELECT SFSR FROM CW_YISK WHERE ID = ?", new String[]{yiskid.toString()});
                DbUtils.executeStatement(booleanValue ? "update cw_yisk set ye = ye + ? where id = ?  " : "update cw_yisk set ye = ye - ? where id = ?  ", new String[]{ValueHelper.appendDecimal(new StringBuilder(), next.amount, ""), yiskid.toString()});
                SalesSummary2 restPoints = brandBalanceDao.findBalance(this.customerId, this.brandId);
                if (restPoints != null) {
                    restPoints.totalPoints = restPoints.totalPoints.subtract(jine);
                    restPoints.totalQty = restPoints.totalQty.add(jine);
                    brandBalanceDao.updateBalance(restPoints);
                } else {
                    // no balance row for this customer and brand yet: insert one
                    GuidHelper.emptyGuid();
                    DateUtils.defaultDate();
                    GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();
                    BigDecimal zero = BigDecimal.ZERO;
                    // A new balance row gets a generated id, today's date formatted by
                    // DateUtils.formatDate, and the current account as gsid.
                    UUID balanceId = GuidHelper.generateGuidNow();
                    Date balanceDate = DateUtils.now();
                    UUID ownerId = UserSession.currentAccountId;
                    UUID customer = this.customerId;
                    UUID brand = this.brandId;
                    // With a row amount of 200, the new row stores jrye "200", jrysk "0" and
                    // jryisk "-200".
                    BigDecimal negated = jine.negate();
                    ContentValues balanceValues = new ContentValues();
                    balanceValues.put("id", balanceId.toString());
                    balanceValues.put("rq", DateUtils.formatDate(balanceDate));
                    balanceValues.put("gsid", ownerId.toString());
                    balanceValues.put("khid", customer.toString());
                    ValueHelper.putUuidValues(brand, balanceValues, "ppid", "ppmc", "");
                    balanceValues.put("jrye", jine.toPlainString());
                    balanceValues.put("jrysk", zero.toPlainString());
                    balanceValues.put("jryisk", negated.toPlainString());
                    DbUtils.insert("XS_PPKHYE", balanceValues);
                }
            }
            // For locked rows or YSK bills the amount is added to both totalQty and
            // totalAmount (jrysk); continue skips the insert when a row already exists.
            if (next.locked || this.type == PaymentType.YSK) {
                SalesSummary2 restPoints3 = brandBalanceDao.findBalance(this.customerId, this.brandId);
                if (restPoints3 != null) {
                    // With totalQty 100, totalAmount 50 and a row amount of 30, both fields rise
                    // by 30, giving 130 and 80.
                    restPoints3.totalQty = restPoints3.totalQty.add(jine);
                    restPoints3.totalAmount = restPoints3.totalAmount.add(jine);
                    brandBalanceDao.updateBalance(restPoints3);
                    continue;
                }
                // no balance row for this customer and brand yet: insert one
                GuidHelper.emptyGuid();
                DateUtils.defaultDate();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                BigDecimal zero = BigDecimal.ZERO;
                UUID balanceId = GuidHelper.generateGuidNow();
                Date balanceDate = DateUtils.now();
                UUID ownerId = UserSession.currentAccountId;
                UUID customer = this.customerId;
                UUID brand = this.brandId;
                ContentValues balanceValues = new ContentValues();
                balanceValues.put("id", balanceId.toString());
                balanceValues.put("rq", DateUtils.formatDate(balanceDate));
                balanceValues.put("gsid", ownerId.toString());
                balanceValues.put("khid", customer.toString());
                ValueHelper.putUuidValues(brand, balanceValues, "ppid", "ppmc", "");
                // A newly inserted row starts with jrye and jrysk both equal to the row amount and
                // jryisk at zero. For example, an amount of 30 is stored as "30", "30", "0".
                balanceValues.put("jrye", jine.toPlainString());
                balanceValues.put("jrysk", jine.toPlainString());
                balanceValues.put("jryisk", zero.toPlainString());
                DbUtils.insert("XS_PPKHYE", balanceValues);
            }
        }
    }

    /**
     * Mirrors save's header columns with some different keys: ssje instead of sjje, mobileid, and
     * djfzid for printId. companyGuid is taken directly from ownerCompanyId, and sfzf is fixed to
     * "0". Rows go into the cqkdcbs array with yiskid and yiskydid. getItems may query the
     * database here if no rows are cached yet.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", this.recordId.toString());
        jsonObject.addProperty("lx", ("" + this.type.code));
        ValueHelper.putUuidParam(this.customerId, jsonObject, "wldwid");
        ValueHelper.putUuidParam(this.brandId, jsonObject, "ppid");
        ValueHelper.putUuidParam(this.accountId, jsonObject, "kmid");
        jsonObject.addProperty("je", this.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        jsonObject.addProperty("ssje", this.shippedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        jsonObject.addProperty("skfs", ("" + this.payMethod));
        jsonObject.addProperty("skje", this.receivedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        ValueHelper.putDecimalParam(this.fee, jsonObject, "skfy");
        jsonObject.addProperty("bz", this.note);
        jsonObject.addProperty("czr", this.operator);
        ValueHelper.putDateParam(this.operateDate, jsonObject, "czrq");
        ValueHelper.putUuidParam(this.salesmanId, jsonObject, "ywyid");
        jsonObject.addProperty("syje", this.balanceAmount.toPlainString());
        jsonObject.addProperty("gxsj", "2000-01-01");
        jsonObject.addProperty("companyGuid", this.ownerCompanyId.toString());
        jsonObject.addProperty("sfzf", "0");
        ValueHelper.putUuidParam(this.departmentId, jsonObject, "hcdid");
        ValueHelper.putBoolParam(this.needsSync, jsonObject, "sfsc");
        jsonObject.addProperty("mobileid", this.mobileId);
        jsonObject.addProperty("ysk", this.receivable.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        jsonObject.addProperty("yhje", this.discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        ValueHelper.putUuidParam(this.warehouseId, jsonObject, "ckid");
        jsonObject.addProperty("djfzid", this.printId.toString());
        JsonArray nVar = new JsonArray();
        for (SalesRecord salesRecord : this.getItems()) {
            if (salesRecord == null) {
                throw null;
            }
            JsonObject jsonObject2 = new JsonObject();
            ValueHelper.putUuidParam(salesRecord.recordId, jsonObject2, "id");
            ValueHelper.putUuidParam(salesRecord.sourceId, jsonObject2, "zbid");
            // Row amounts are rounded to two places, as in save, while syje goes through
            // putDecimalParam unrounded.
            jsonObject2.addProperty("je", salesRecord.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            ValueHelper.putDateParam(salesRecord.createDate, jsonObject2, "czrq");
            ValueHelper.putUuidParam(salesRecord.salesmanId, jsonObject2, "hcdid");
            ValueHelper.putDecimalParam(salesRecord.remainAmount, jsonObject2, "syje");
            jsonObject2.addProperty("gxsj", DateUtils.formatDateTime(salesRecord.dueDate));
            jsonObject2.addProperty("companyGuid", GuidHelper.emptyGuid().toString());
            ValueHelper.putBoolParam(salesRecord.voided, jsonObject2, "sfzf");
            ValueHelper.putBoolParam(salesRecord.checked, jsonObject2, "sfsc");
            ValueHelper.putBoolParam(salesRecord.locked, jsonObject2, "sfzwysk");
            ValueHelper.putUuidParam(salesRecord.authorId, jsonObject2, "cqkdzbid");
            ValueHelper.putUuidParam(salesRecord.approverId, jsonObject2, "fhjhid");
            ValueHelper.putUuidParam(salesRecord.customerId, jsonObject2, "kmid");
            ValueHelper.putUuidParam(salesRecord.targetId, jsonObject2, "yiskid");
            jsonObject2.addProperty("yiskydid", salesRecord.warehouseId.toString());
            nVar.add(jsonObject2);
        }
        jsonObject.add("cqkdcbs", nVar);
        return jsonObject;
    }

    /**
     * Every note assignment that goes through here, including the cursor constructor's, is passed
     * through UiHelper.sanitizeFileName before it is stored.
     */
    public void setNote(String note) {
        this.note = UiHelper.sanitizeFileName(note);
    }
}
