/*
 * Handles the reply to a void ("red flush") request for an agreement. A progress dialog shows
 * while the request is pending. On a zero result code, the fragment's agreement is marked voided
 * and its changed fields are written back to local tables. A negated finance entry is added when
 * the commission is nonzero, an edit page for a new bill may be opened, and a broadcast refreshes
 * the agreement lists. A nonzero code shows a failure message, and an error is also logged with
 * the agreement id.
 */
package app.customer.ui;

import android.content.ContentValues;
import android.content.Intent;

import app.config.UserSession;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.AgreementFinance;
import app.sales.Bill;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RedRushObserver implements Observer {
    public final RedFlushFragment owner;
    public final boolean createNewRecord;
    public final Agreement agreement;

    @Override
    public void onComplete() {
        // The progress dialog is closed here on every completion, including after a nonzero result
        // code.
        UiHelper.dismissProgress();
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(owner.activity, "红冲", "正在红冲请稍等...");
    }

    @Override
    public void onError(Throwable error) {
        UiHelper.dismissProgress();
        SalesQueries.writeLog("协议红冲失败！xyid:" + owner.agreement.id, error.getMessage());
        UiHelper.showToast("红冲失败！\r\n" + error.getMessage());
    }

    @Override
    public void onNext(Object value) {
        // The value is cast to Settings2. Code 0 means success, name carries the failure text, and
        // remark carries a JSON body.
        Settings2 result = (Settings2)value;

        if (result.code == 0) {
            Bill bill = null;
            if (createNewRecord) {
                // The bill is built from the contract of the agreement passed to the constructor,
                // not from owner.agreement, and stays null when createNewRecord is false.
                bill = Bill.createBill(SalesQueries.findContract(agreement.id), owner.customer.id, UserSession.salesmanGuid, UserSession.userId, UserSession.salesmanCode);
            }
            // 更新界面对象
            Agreement t = owner.agreement;
            t.setVoided(true);
            // The plan id is set to the agreement's own id, which is later written as hcdid.
            t.setPlanId(t.id);

            //回填标识
            ContentValues values = new ContentValues();
            if (t.dirty) {
                values.put("sfzf", ConvertUtils.boolToString(t.voided));
            }
            if (t.fromDb) {
                values.put("syje", t.remainingAmount.toPlainString());
            }
            if (t.loaded) {
                // 剩余返货次数
                values.put("syfhcs", t.remainingForwardCount);
            }
            if (t.planChanged) {
                values.put("hcdid", t.planId.toString());
            }
            if (values.size() > 0) {
                DbUtils.update2("XY_CLXY", values, " id = ? ", new String[]{t.id.toString()});
            }

            // Rows in the two related tables for this agreement are voided whatever the flags are.
            DbUtils.executeStatement("update xy_fhjh set sfzf ='1' where xyid = ?", new String[]{t.id.toString()});
            DbUtils.executeStatement("update xy_khgdzc set sfzf ='1' where xyid = ?", new String[]{t.id.toString()});

            if (t.commissionRate.compareTo(BigDecimal.ZERO) != 0) {
                // 本地新增一条负记录
                try {
                    // The remark must be JSON holding hcxyid. If it cannot be parsed, the stack
                    // trace is printed, no negative record is saved, and the rest of the success
                    // path still runs.
                    JSONObject json = new JSONObject(result.remark);
                    UUID hcxyid = ConvertUtils.toUuid(json.getString("hcxyid"));
                    // The loaded finance row gets a new record id and the new agreement id, and
                    // its amounts are negated before saving. For example, a received amount of 100
                    // becomes -100, and the payment fee is set to zero.
                    AgreementFinance models = AgreementFinance.load(t.id);
                    models.recordId = GuidHelper.generateGuidNow();
                    models.agreementId = hcxyid;
                    models.receivedAmount = models.receivedAmount.negate();
                    models.paidAmount = models.paidAmount.negate();
                    models.unpaidAmount = models.unpaidAmount.negate();
                    models.paymentFee = BigDecimal.ZERO;
                    models.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (createNewRecord) {
                // The edit page opens with the new bill, a page count of 1 and submitted set to
                // true.
                AgreementEditFragment editPanel = AgreementEditFragment.newInstance();
                editPanel.agreementModel = bill;
                editPanel.customer = owner.customer;
                editPanel.pageCount = 1;
                editPanel.submitted = true;
                owner.activity.pushFragment(editPanel, false);
            }

            UiHelper.showToast("红冲成功！");
            // The fragment is flagged as flushed only after a successful reply.
            owner.flushed = true;
            // 刷新协议列表
            Intent intent = new Intent("action.ixrilor.addagreement");
            owner.activity.sendBroadcast(intent);
        } else {
            UiHelper.showMessage(owner.activity, ValueHelper.newBuilder("红冲失败！\n\r").append(result.name).toString());
        }
    }

    public RedRushObserver(RedFlushFragment owner, boolean createNewRecord, Agreement agreement) {
        this.owner = owner;
        this.createNewRecord = createNewRecord;
        this.agreement = agreement;
    }
}
