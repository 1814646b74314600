/*
 * Models an agreement record with its return plans and fixed assets, and maps it to the local
 * XY_CLXY, XY_KHGDZC and XY_FHJH tables and to a JSON payload for the server. load reads one row
 * through fillFromCursor, and save inserts the header and every child row inside one transaction.
 * submit builds the payload with toJson and sends it through upload on a background thread, trying
 * HTTP first and then a socket. On success it either saves the whole record locally when offline
 * or only flags the existing row as synced. The child lists are filled lazily from the database on
 * first access unless the agreement is offline, and refreshStatistics recomputes remaining counts
 * and amounts from the stored plans.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.net.Settings2;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.StringUtils;
import app.util2.UiHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agreement implements Serializable {
    /**
     * Raised by setPlanId only when the plan id really changes; fillFromCursor clears it after
     * loading, so a freshly read record starts out unchanged.
     */
    public boolean planChanged;

    /**
     * Callback pair that submit reports to; both calls arrive on the Android main thread because
     * the stream is observed there.
     */
    public interface Listener {
        void onSuccess(Agreement item);

        void onFailure(Agreement item, Exception e);
    }

    /**
     * Backing lists for the child rows, never null after construction; read them through
     * getReturnPlans and getFixedAssets so the lazy load can run.
     */
    public List<ReturnPlan> returnPlans;
    public List<CustomerAsset> fixedAssets;
    /**
     * Every id defaults to the empty GUID rather than null, so the toString calls in save and
     * toJson work on a new, unfilled agreement.
     */
    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID signerId = GuidHelper.emptyGuid();
    public UUID operatorId = GuidHelper.emptyGuid();
    public UUID salesmanId = GuidHelper.emptyGuid();
    public UUID companyGuid = GuidHelper.emptyGuid();

    public int forwardCount = 0;
    public int remainingForwardCount = 0;

    public boolean fromDb = false;

    public boolean loaded = false;

    public Date checkDate = DateUtils.defaultDate();
    public Date startDate = DateUtils.defaultDate();
    public Date endDate = DateUtils.defaultDate();
    public Date completeDate = DateUtils.defaultDate();
    public Date signDate = DateUtils.defaultDate();
    public Date reviewDate = DateUtils.defaultDate();
    public Date updateDate = DateUtils.defaultDate();

    /**
     * Assigning the same id leaves planChanged alone; the comparison needs this.planId to be
     * non-null, which the empty-GUID default provides.
     */
    public void setPlanId(UUID planId) {

        if (!this.planId.equals(planId)) {
            this.planId = planId;
            planChanged = true;
        }
    }

    public UUID planId = GuidHelper.emptyGuid();


    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal remainingAmount = BigDecimal.ZERO;
    public BigDecimal commissionRate = BigDecimal.ZERO;
    public BigDecimal payRate = BigDecimal.ZERO;
    public BigDecimal payFee = BigDecimal.ZERO;
    public BigDecimal payAmount = BigDecimal.ZERO;
    public BigDecimal cashAmount = BigDecimal.ZERO;

    public boolean cityCheck = false;
    public boolean completed = false;
    public boolean bhgdzc = false;
    /**
     * Set by setVoided on a real change and cleared again at the end of fillFromCursor.
     */
    public boolean dirty = false;
    public boolean voided = false;
    public boolean examined = false;
    public boolean synced;
    /**
     * When true, the child lists are never lazy-loaded from the database, and a successful submit
     * writes the whole agreement locally with save instead of only updating the synced flag.
     */
    public boolean offline;

    public UUID cashId = GuidHelper.emptyGuid();
    public UUID signerUserId = GuidHelper.emptyGuid();

    public void setVoided(boolean voided) {
        if (this.voided != voided) {
            this.voided = voided;
            dirty = true;
        }
    }

    public String code = "";
    public String title = "";
    public String model = "";
    public String completer = "";
    public String mobileId = "";
    public String forwardRemark = "";
    public String userRemark = "";
    public String systemRemark = "";
    public String reviewer = "";
    public String signerName = "";
    /**
     * Written to the skfs column and JSON key, and copied into the finance record's paymentType.
     */
    public int payType = 2401;

    /**
     * Starts with empty child lists so that the getters' lazy load runs on first access.
     */
    public Agreement() {
        returnPlans = new ArrayList<>();
        fixedAssets = new ArrayList<>();
    }

    public Agreement(boolean offline) {
        this();
        this.offline = offline;
    }


    public Listener listener = null;


    /**
     * Queries valid plans by this agreement's id only when the list is empty and the agreement is
     * not offline. If the query finds nothing or throws, the list stays empty and the next call
     * queries again. The live field is returned, so additions made by callers are kept and later
     * saved.
     */
    public List<ReturnPlan> getReturnPlans() {
        if (returnPlans.size() <= 0 && !offline) {
            try {
                returnPlans.addAll(ReturnPlan.listValidByXyId(id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnPlans;
    }

    /**
     * Same lazy rule as getReturnPlans: the query runs only while the list is empty and the
     * agreement is online, and a failure just prints and returns the empty list.
     */
    public List<CustomerAsset> getFixedAssets() {
        if (fixedAssets.size() <= 0 && !offline) {
            try {
                fixedAssets.addAll(CustomerAsset.listValidByXyId(id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fixedAssets;
    }

    /**
     * Inserts the header row, an optional finance record, and every asset and return-plan row. Any
     * failed insert rolls back and throws, and the commit happens only after all inserts have
     * succeeded.
     */
    public void save() throws Exception {
        DbUtils.beginTransaction2();
        // Tracks whether the transaction has already ended, so the outer catch does not roll back
        // a second time after an explicit rollback or after the commit.
        boolean ended = false;
        try {
        ContentValues values = new ContentValues();
        values.put("ID", id.toString());
        values.put("XYBH", code);
        values.put("XYMC", title);
        values.put("CLCP", model);
        values.put("KHID", customerId.toString());
        values.put("SFXYJC", cityCheck ? "1" : "0");
        values.put("ZHJCSJ", DateUtils.formatDateTime(checkDate));
        values.put("XYKSSJ", DateUtils.formatDateTime(startDate));
        values.put("XYJSSJ", DateUtils.formatDateTime(endDate));
        values.put("XYJE", totalAmount.toPlainString());
        values.put("SYJE", remainingAmount.toPlainString());
        values.put("FHCS", forwardCount + "");
        values.put("SYFHCS", remainingForwardCount + "");
        values.put("KHYJ", commissionRate.toPlainString());
        values.put("XYSFWC", ConvertUtils.boolToString(completed));
        values.put("XYWCSJ", DateUtils.formatDateTime(completeDate));
        values.put("XYWCR", this.completer);
        values.put("SFBHGDZC", bhgdzc ? "1" : "0");
        values.put("SFZF", ConvertUtils.boolToString(voided));
        values.put("XYCJSJ", DateUtils.formatDateTime(signDate));
        values.put("XYQDYWYID", this.signerId.toString());
        values.put("skfs", payType + "");
        values.put("skje", this.payAmount.toPlainString());
        values.put("skfy", this.payFee.toPlainString());
        values.put("skfl", this.payRate.toPlainString());
        values.put("xjje", this.cashAmount.toPlainString());
        values.put("YWYID", this.salesmanId.toString());
        values.put("SYBID", this.operatorId.toString());
        values.put("MOBILEID", this.mobileId);
        values.put("FHBZ", this.forwardRemark);
        values.put("YHBZ", this.userRemark);
        values.put("XTBZ", this.systemRemark);
        values.put("isExamine", ConvertUtils.boolToString(this.examined));
        values.put("SHR", this.reviewer);
        values.put("SHRQ", DateUtils.formatDateTime(this.reviewDate));
        values.put("GXSJ", DateUtils.formatDateTime(this.updateDate));
        values.put("CompanyGuid", companyGuid.toString());
        values.put("xyqdr", this.signerName);
        values.put("xyqdrid", this.signerUserId.toString());
        values.put("ckid", this.cashId.toString());
        values.put("hcdid", this.planId.toString());

        // A result of zero or less counts as a failed insert, and the rollback is issued before
        // the exception is thrown.
        long rows = DbUtils.insert("XY_CLXY", values);

        if (rows <= 0) {
            DbUtils.rollbackTransaction();
            ended = true;
            throw new Exception("未能正常保存协议主表数据");
        }

        // A finance record is written only for a nonzero commissionRate; compareTo is used so that
        // 0 and 0.00 both count as zero. commissionRate goes into receivedAmount and cashAmount
        // into unpaidAmount.
        if (commissionRate.compareTo(BigDecimal.ZERO) != 0) {
            AgreementFinance f = new AgreementFinance();
            f.recordId = GuidHelper.generateGuidNow();
            f.title = this.title;
            f.customerId = this.customerId;
            f.date = this.signDate;
            f.paymentRate = this.payRate;
            f.paymentType = this.payType;
            f.paymentFee = this.payFee;
            f.paidAmount = this.payAmount;
            f.unpaidAmount = this.cashAmount;
            f.receivedAmount = this.commissionRate;
            f.agreementId = this.id;
            f.save();
        }

        // getFixedAssets may query the database here if the list is empty and the agreement is
        // online. Each asset is stamped with this agreement's id before its row is built, and its
        // YHBZ remark is always the fixed text rather than asset.note.
        for (CustomerAsset asset : getFixedAssets()) {
            asset.xyId = this.id;
            ContentValues values1 = new ContentValues();
            values1.put("ID", asset.recordId.toString());
            values1.put("KHID", asset.ownerId.toString());
            values1.put("GDZCID", asset.assetId.toString());
            values1.put("XYID", asset.xyId.toString());
            values1.put("SL", asset.quantity + "");
            values1.put("JE", asset.amount.toPlainString());
            // The creation time is stored with formatDate here, while toJson sends the same field
            // with formatDateTime.
            values1.put("CJSJ", DateUtils.formatDate(asset.createdTime));
            values1.put("SFZF", ConvertUtils.boolToString(asset.voided));
            values1.put("YHBZ", "协议设施");

            rows = DbUtils.insert("XY_KHGDZC", values1);
            if (rows <= 0) {
                DbUtils.rollbackTransaction();
                ended = true;
                throw new RuntimeException("未能正常保存协议主表数据");
            }
        }

        // Each plan takes the agreement id, and the sign date as its update date, so XYCJSJ below
        // carries the signing time. GXSJ is set to the current time and CompanyGuid is always the
        // empty GUID.
        for (ReturnPlan returnPlan : getReturnPlans()) {
            returnPlan.xyId = this.id;
            returnPlan.updateDate = this.signDate;
            ContentValues cv = new ContentValues();
            cv.put("ID", returnPlan.recordId.toString());
            cv.put("XYID", returnPlan.xyId.toString());
            cv.put("CPID", returnPlan.productId.toString());
            cv.put("SL", returnPlan.quantity.toPlainString());
            cv.put("JE", returnPlan.amount.toPlainString());
            cv.put("XYCJSJ", DateUtils.formatDateTime(returnPlan.updateDate));
            cv.put("CJSJ", DateUtils.formatDateTime(returnPlan.createdTime));
            cv.put("GXSJ", DateUtils.getNowDateTime());
            cv.put("SFZF", ConvertUtils.boolToString(returnPlan.voided));
            cv.put("year", returnPlan.year + "");
            cv.put("month", returnPlan.month + "");
            cv.put("LX", returnPlan.type + "");
            cv.put("SYSL", returnPlan.remainingQuantity.toPlainString());
            cv.put("SYJE", returnPlan.remainingAmount.toPlainString());
            cv.put("CompanyGuid", GuidHelper.emptyGuid().toString());
            cv.put("ppid", returnPlan.brandId.toString());
            cv.put("kmid", returnPlan.accountId.toString());

            rows = DbUtils.insert("XY_FHJH", cv);

            if (rows <= 0) {
                DbUtils.rollbackTransaction();
                ended = true;
                throw new RuntimeException("未能正常保存返还计划主表数据");
            }
        }

        // ended is set before the commit, so a failing commit is rethrown without a rollback
        // attempt.
        ended = true;
        DbUtils.commitTransaction();
        } catch (Exception e) {
            // Rolls back only if nothing has ended the transaction yet, then rethrows the original
            // exception.
            if (!ended) DbUtils.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Reads one XY_CLXY row by id and fills a new agreement from it; a null or empty id, or no
     * matching row, throws. Checked exceptions escape unwrapped through sneakyThrow, so callers
     * receive the original exception although the signature declares none. Child lists are not
     * read here and load lazily later.
     */
    public static Agreement load(UUID id) {
        Agreement agreement = null;
        try {
            if (id == null) throw new Exception("xyid 不能为null。");
            if (id.equals(GuidHelper.emptyGuid()))
                throw new Exception("xyid 不能为" + GuidHelper.emptyGuid().toString());
            agreement = new Agreement();

            agreement.id = id;
            if (id == null) throw new Exception("id 不能为null。");
            if (id.equals(GuidHelper.emptyGuid())) throw new Exception("id 不能为空。");
            // The column order must match the indices fillFromCursor reads. For example, position
            // 36 is sfsc, read into synced, and position 39 is hcdid, read into planId.
            Cursor cursor = DbUtils.rawQueryWithArgs("select [id], [xybh], [xymc], [clcp], [khid], [sfxyjc], [zhjcsj], [xykssj], [xyjssj], [xyje], [syje], [fhcs], [syfhcs], [khyj], [xysfwc], [xywcsj], [xywcr], [sfbhgdzc], [sfzf], [xycjsj], [xyqdywyid], [sybid], [ywyid], [mobileid], [fhbz], [yhbz], [xtbz], [isexamine], [shr], [shrq], xyqdr, skfs, skje, skfy, skfl, xjje, sfsc, ckid, xyqdrid, hcdid  from xy_clxy  where id = ? ", new String[]{agreement.id.toString()});

            if (cursor.moveToNext()) {

                agreement.fillFromCursor(cursor);
            } else {
                // The cursor is closed before throwing, so a missing row does not leave it open.
                cursor.close();
                throw new Exception("未找到指定id的，陈列协议。");
            }
            cursor.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return agreement;
    }

    /**
     * Writes the flag straight to the sfsc column of this agreement's row, without changing the
     * synced field or any other column.
     */
    public void setSynced(boolean synced) {
        DbUtils.executeWithArgs("update xy_clxy set sfsc = ? where id = ?", new String[]{ConvertUtils.boolToString(synced), id.toString()});
    }

    /**
     * Reads the columns by position, in the order of load's select list, and converts the strings
     * to UUIDs, dates, booleans and decimals; amounts go through toBigDecimalOrZero. The
     * completion time must parse, otherwise a RuntimeException stops the fill partway.
     */
    public final void fillFromCursor(Cursor cursor) {
        id = ConvertUtils.toUuid(cursor.getString(0));
        code = cursor.getString(1);
        title = cursor.getString(2);
        model = cursor.getString(3);
        customerId = ConvertUtils.toUuid(cursor.getString(4));
        cityCheck = ConvertUtils.toBoolean(cursor.getString(5));
        checkDate = ConvertUtils.toDate(cursor.getString(6));
        startDate = ConvertUtils.toDate(cursor.getString(7));
        endDate = ConvertUtils.toDate(cursor.getString(8));
        totalAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(9));
        remainingAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(10));

        fromDb = true;
        forwardCount = ConvertUtils.toInt(cursor.getString(11));
        remainingForwardCount = ConvertUtils.toInt(cursor.getString(12));
        loaded = true;
        commissionRate = ConvertUtils.toBigDecimalOrZero(cursor.getString(13));
        completed = ConvertUtils.toBoolean(cursor.getString(14));
        Date dt = ConvertUtils.toDate(cursor.getString(15));
        if (dt == null) throw new RuntimeException("XYWCSJ 不能为null。");
        completeDate = dt;
        completer = cursor.getString(16);

        bhgdzc = ConvertUtils.toBoolean(cursor.getString(17));
        // setVoided and setPlanId raise dirty and planChanged as side effects, which is why both
        // flags are cleared at the end of this method.
        this.setVoided(ConvertUtils.toBoolean(cursor.getString(18)));
        signDate = ConvertUtils.toDate(cursor.getString(19));
        signerId = ConvertUtils.toUuid(cursor.getString(20));
        operatorId = ConvertUtils.toUuid(cursor.getString(21));
        salesmanId = ConvertUtils.toUuid(cursor.getString(22));
        mobileId = cursor.getString(23);
        forwardRemark = cursor.getString(24);
        userRemark = cursor.getString(25);
        systemRemark = cursor.getString(26);
        examined = ConvertUtils.toBoolean(cursor.getString(27));
        reviewer = cursor.getString(28);
        reviewDate = ConvertUtils.toDate(cursor.getString(29));
        signerName = cursor.getString(30);

        payType = ConvertUtils.toInt(cursor.getString(31));
        payAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(32));
        payFee = ConvertUtils.toBigDecimalOrZero(cursor.getString(33));
        payRate = ConvertUtils.toBigDecimalOrZero(cursor.getString(34));
        cashAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(35));
        synced = ConvertUtils.toBoolean(cursor.getString(36));
        cashId = ConvertUtils.toUuid(cursor.getString(37));
        this.signerUserId = ConvertUtils.toUuid(cursor.getString(38));
        this.setPlanId(ConvertUtils.toUuid(cursor.getString(39)));
        planChanged = false;
        loaded = false;
        fromDb = false;
        dirty = false;
    }

    /**
     * Sends the JSON text first as a DES-encrypted save_clxy request, and a non-null reply is
     * returned at once. A null reply or an exception falls through to the socket, which gets the
     * unencrypted text as query 90033 and is then disconnected. A packet counts only when it is
     * non-null with a type of zero or more; otherwise the result is null.
     */
    public final Settings2 upload(JSONObject j) {
        String data = j.toString();
        Settings2 result = null;
        try {
            result = new ArchiveDownloader().requestWithTimeout("save_clxy", DesUtils.encrypt(data, DesUtils.KEY));
            if (result != null) return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // fall back to the socket connection
        SocketClient client = UiHelper.getServerConfig();
        Packet p = client.sendQuery(90033, data);
        client.disconnect();
        if (p != null && p.type >= 0) {
            result = new Settings2(p.text);
        }
        return result;
    }

    /**
     * Builds the upload payload with lowercase keys that mirror the XY_CLXY columns, amounts as
     * plain decimal strings and flags through boolToString, plus the return plans under fhjh and
     * the assets under khgdzc. Reading the child lists can trigger the lazy database load, and a
     * JSONException escapes unwrapped through sneakyThrow.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id.toString());
            json.put("xybh", this.code);
            json.put("xymc", this.title);
            json.put("clcp", this.model);
            json.put("khid", this.customerId.toString());
            json.put("sfxyjc", ConvertUtils.boolToString(this.cityCheck));
            json.put("zhjcsj", DateUtils.formatDateTime(this.checkDate));
            json.put("xykssj", DateUtils.formatDateTime(this.startDate));
            json.put("xyjssj", DateUtils.formatDateTime(this.endDate));
            json.put("xyje", this.totalAmount.toPlainString());
            json.put("syje", this.remainingAmount.toPlainString());
            json.put("fhcs", forwardCount + "");
            json.put("syfhcs", remainingForwardCount + "");
            json.put("khyj", this.commissionRate.toPlainString());
            json.put("xysfwc", ConvertUtils.boolToString(this.completed));
            json.put("xywcsj", DateUtils.formatDateTime(completeDate));
            json.put("xywcr", this.completer);
            json.put("sfbhgdzc", ConvertUtils.boolToString(this.bhgdzc));
            json.put("sfzf", ConvertUtils.boolToString(this.voided));
            json.put("xycjsj", DateUtils.formatDateTime(this.signDate));
            json.put("xyqdywyid", this.signerId.toString());
            json.put("sybid", this.operatorId.toString());
            json.put("ywyid", this.salesmanId.toString());
            json.put("mobileid", this.mobileId);
            json.put("fhbz", this.forwardRemark);
            json.put("yhbz", this.userRemark);
            json.put("xtbz", this.systemRemark);
            json.put("isexamine", ConvertUtils.boolToString(this.examined));
            json.put("shr", this.reviewer);
            json.put("shrq", DateUtils.formatDateTime(this.reviewDate));
            json.put("xyqdr", this.signerName);
            json.put("xyqdrid", this.signerUserId);

            json.put("skfs", payType + "");
            json.put("skje", this.payAmount.toPlainString());
            json.put("skfy", this.payFee.toPlainString());
            json.put("skfl", this.payRate.toPlainString());
            json.put("xjje", this.cashAmount.toPlainString());

            json.put("sfsc", ConvertUtils.boolToString(synced));
            json.put("ckid", this.cashId.toString());
            json.put("hcdid", this.planId.toString());
            json.put("gxsj", DateUtils.formatDateTime(updateDate));
            JSONArray subRows = new JSONArray();
            List<ReturnPlan> subs = this.getReturnPlans();
            for (ReturnPlan b : subs) {
                JSONObject row = new JSONObject();
                row.put("id", b.recordId.toString());
                row.put("cpid", b.productId.toString());
                row.put("year", b.year + "");
                row.put("month", b.month + "");
                row.put("cjsj", DateUtils.formatDateTime(b.createdTime));
                row.put("sfzf", ConvertUtils.boolToString(b.voided));
                row.put("sl", b.quantity.toPlainString());
                row.put("je", b.amount.toPlainString());
                row.put("sysl", b.remainingQuantity.toPlainString());
                row.put("syje", b.remainingAmount.toPlainString());
                row.put("lx", String.valueOf(b.type));
                row.put("ppid", b.brandId.toString());
                row.put("kmid", b.accountId.toString());

                subRows.put(row);
            }

            json.put("fhjh", subRows);

            subRows = new JSONArray();
            List<CustomerAsset> subs2 = this.getFixedAssets();
            for (CustomerAsset b : subs2) {
                JSONObject row = new JSONObject();
                row.put("id", b.recordId.toString());
                row.put("khid", b.ownerId.toString());
                row.put("gdzcid", b.assetId.toString());
                row.put("sl", b.quantity + "");
                row.put("cjsj", DateUtils.formatDateTime(b.createdTime));
                row.put("sfzf", ConvertUtils.boolToString(b.voided));
                row.put("je", b.amount.toPlainString());
                row.put("yhbz", b.note);
                subRows.put(row);
            }
            json.put("khgdzc", subRows);
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
        return json;
    }

    /**
     * Stores the listener, then runs toJson and upload on the io scheduler and delivers results on
     * the main thread. A null reply or a negative code becomes an error, with the server's name
     * text as the message in the second case. retry(1) resubscribes once after an error, so the
     * payload is built and uploaded at most twice before onError reaches the listener.
     */
    public void submit(final Listener listener) {
        this.listener = listener;
        io.reactivex.Observable<Settings2> observable = io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Settings2>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Settings2> emitter) {
                JSONObject data = toJson();
                Settings2 settings2 = upload(data);

                if (settings2 == null) {
                    Throwable throwable = new Throwable("上传失败！");
                    emitter.onError(throwable);
                    return;
                }

                // A code of zero or more counts as success; onNext is followed by onComplete,
                // which is the call that reaches onSuccess.
                if (settings2.code >= 0) {
                    emitter.onNext(settings2);
                    emitter.onComplete();
                } else {
                    Throwable throwable = new Throwable(settings2.name);
                    emitter.onError(throwable);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        // retry once on any error
        observable.retry(1).subscribe(new io.reactivex.Observer<Settings2>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

            }

            @Override
            public void onNext(Settings2 value) {
                Settings2 settings2 = value;
                // On success, name may hold a JSON object whose isExamine value of "1" marks the
                // agreement as examined. A parse error or a missing key is only printed and leaves
                // examined unchanged.
                synced = true;
                try {
                    if (settings2.name != null && !StringUtils.isEmpty(settings2.name)) {
                        JSONObject jsonObject = new JSONObject(settings2.name);
                        examined = jsonObject.getString("isExamine").equals("1");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Offline agreements are inserted locally in full through save. A failure there is
                // only logged with the agreement id and still ends in onSuccess, because
                // onComplete follows. Online agreements already have a row, so only its sfsc flag
                // is updated.
                if (offline) {
                    try {
                        save();
                    } catch (Exception ex1) {
                        SalesQueries.writeLog("在线保存成功！离线保存失败！xyid:" + id.toString(), "");
                    }
                } else {
                    setSynced(synced);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Wraps the final error's message in a new Exception, so the listener receives
                // neither the original type nor its stack trace.
                if (Agreement.this.listener != null)
                    Agreement.this.listener.onFailure(Agreement.this, new Exception(throwable.getMessage()));
            }

            @Override
            public void onComplete() {
                if (Agreement.this.listener != null)
                    Agreement.this.listener.onSuccess(Agreement.this);
            }
        });
    }

    /**
     * Recomputes the remaining return count and amount for one agreement from its XY_FHJH rows.
     * The inner query groups plans by year and month, keeping only plans with a remaining quantity
     * or amount; the outer query counts those groups and sums their amounts. For example, one
     * month with SYJE 100 and 50.25 plus another with SYSL 3 and SYJE 0 gives a count of 2 and
     * 150.25.
     */
    public static void refreshStatistics(UUID xyId) {
        Cursor c = DbUtils.rawQueryWithArgs("select count(*) sycs, sum(je) syje from(\n" + "select year, month, ifnull(sum(syje),0.00) je from XY_FHJH\n" + "Where XYId = ? \n" + "And  (Sysl <> 0 Or Syje <> 0)\n" + "group by year, month\n" + ") a", new String[]{xyId.toString()});
        // An aggregate without GROUP BY yields a row even when no plans match, giving a count of 0
        // and a NULL sum that is read through toBigDecimalOrZero.
        if (!c.moveToNext()) {
            c.close();
            return;
        }
        int cs = ConvertUtils.toInt(c.getString(0));
        BigDecimal je = ConvertUtils.toBigDecimalOrZero(c.getString(1));
        c.close();
        // The amount is rounded half-up to two places before storing, so 150.255 would be written
        // as 150.26.
        DbUtils.execute("Update XY_CLXY\n" + "Set SYFHCS = ?,\n" + "    Syje = ?\n" + "Where Id = ? ", new String[]{cs + "", je.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString(), xyId.toString()});
        // Runs after the first update, so an agreement whose remaining count has just dropped to 0
        // is marked complete; a nonzero count leaves XYSFWC as it was.
        DbUtils.execute("Update XY_CLXY\n" + "Set XYSFWC = 1 Where Id = ? and SYFHCS = 0 ", new String[]{xyId.toString()});
    }

    // rethrows checked exceptions unchanged, without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
