/*
 * Maps one financial record of an agreement to and from the XY_CLXY_CW table. save inserts every
 * field as text in a single transaction. load reads the row whose xyid matches an agreement id
 * back into a new instance. Ids, the date and amounts are stored as strings and parsed back
 * through ConvertUtils, so both methods must keep the same column set.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class AgreementFinance {

    public UUID recordId = GuidHelper.emptyGuid();
    public String title = "";
    public Date date = DateUtils.defaultDate();

    public BigDecimal receivedAmount = BigDecimal.ZERO;
    public BigDecimal paidAmount = BigDecimal.ZERO;
    public BigDecimal unpaidAmount = BigDecimal.ZERO;

    public int paymentType = 0;

    public BigDecimal paymentFee = BigDecimal.ZERO;
    public BigDecimal paymentRate = BigDecimal.ZERO;

    public UUID customerId = GuidHelper.emptyGuid();
    public UUID agreementId = GuidHelper.emptyGuid();

    public long save() {
        final String TABLE = "XY_CLXY_CW";

        // The transaction is opened before the values are built, so every exit below must commit
        // it or roll it back.
        DbUtils.beginTransaction2();
        final ContentValues cv = new ContentValues();
        cv.put("id", recordId.toString());
        cv.put("xymc", title);
        cv.put("rq", DateUtils.formatDateTime(date));
        // toPlainString keeps amounts free of exponent notation, so a value such as 1E+3 is stored
        // as "1000".
        cv.put("yjje", receivedAmount.toPlainString());
        cv.put("skje", paidAmount.toPlainString());
        cv.put("xjje", unpaidAmount.toPlainString());
        cv.put("skfs", paymentType + "");
        cv.put("skfy", paymentFee.toPlainString());
        cv.put("skfl", paymentRate.toPlainString());
        cv.put("khid", customerId.toString());
        cv.put("xyid", agreementId.toString());

        final long id = DbUtils.insert(TABLE, cv);
        // A row id of zero or less from insert counts as failure: the transaction is rolled back
        // and a RuntimeException is raised, so callers never receive such an id.
        if (id <= 0) {
            DbUtils.rollbackTransaction();
            throw new RuntimeException("未能正常保存协议财务单据");
        }
        DbUtils.commitTransaction();
        return id;
    }

    public static AgreementFinance load(UUID agreementId) {

        // rec starts as a default instance, so a lookup that finds no row returns an object with
        // empty GUIDs, zero amounts and the default date rather than null.
        AgreementFinance rec = new AgreementFinance();
        final Cursor cs = DbUtils.rawQueryWithArgs("select id, xyid, xymc, rq, yjje, skje, xjje, skfs, skfy, skfl, khid from xy_clxy_cw " +
                " where xyid = ? ", new String[]{agreementId.toString()});
        // Only the first matching row is read, and any further rows with the same xyid are
        // ignored.
        if (cs != null && cs.moveToNext()) {
            rec = new AgreementFinance();
            rec.recordId = ConvertUtils.toUuid(cs.getString(0));
            rec.agreementId = ConvertUtils.toUuid(cs.getString(1));
            rec.title = cs.getString(2);
            rec.date = ConvertUtils.toDate(cs.getString(3));
            rec.receivedAmount = ConvertUtils.toBigDecimalOrZero(cs.getString(4));
            rec.paidAmount = ConvertUtils.toBigDecimalOrZero(cs.getString(5));
            rec.unpaidAmount = ConvertUtils.toBigDecimalOrZero(cs.getString(6));
            rec.paymentType = ConvertUtils.toInt(cs.getString(7));
            rec.paymentFee = ConvertUtils.toBigDecimalOrZero(cs.getString(8));
            rec.paymentRate = ConvertUtils.toBigDecimalOrZero(cs.getString(9));
            rec.customerId = ConvertUtils.toUuid(cs.getString(10));
        } else {
            cs.close();
            try {
                throw new Exception("未找到指定id的，陈列协议财务。");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cs.close();

        return rec;
    }
}
