/*
 * Handles the status events of the online delivery check for a CardPayment host. onComplete shows
 * a loading dialog. onMessage and onWarning show a check dialog at most once, guarded by
 * host.warned. onSuccess dismisses the loading dialog and then navigates away, stops at a credit
 * warning, or submits the payment. host.warned and host.submitting are the state shared across
 * these calls.
 */
package app.checkout.on;

import android.text.TextUtils;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.DeliveryTask;
import app.util2.UiHelper;

import java.math.BigDecimal;
import app.checkout.en.CardPayment;

public class DeliveryCheckCallback implements DeliveryTask.StatusCallback {
    public final CardPayment host;

    public DeliveryCheckCallback(CardPayment host) {
        this.host = host;
    }

    @Override
    public void onComplete() {
        UiHelper.showLoading(host.activity, "配送在线监测", "正在监测配送的订单......");
    }

    @Override
    public void onSuccess(Object result) {
        UiHelper.dismissProgress();
        // If the check has shown a message (an order was taken out), just navigate away twice and skip the credit check.
        if (host.warned) {
            host.activity.navigate(false, null, true);
            host.activity.navigate(true, null, true);
            return;
        }
        // The running total starts from the customer balance. For each payment row,
        // sumDecimalWithField folds in ysje unless zwys is set, and syppye unless this is the
        // first run.
        BigDecimal cachedCredit = SalesQueries.getCustomerBalance(AppConfig.getCustomerId());
        for (Row row : host.getPaymentTable().rows) {
            if (!row.getBoolean("zwys")) {
                cachedCredit = ValueHelper.sumDecimalWithField(row.table, "ysje", row, -1, cachedCredit);
            }
            if (!UserSession.isFirstRun) {
                cachedCredit = ValueHelper.sumDecimalWithField(row.table, "syppye", row, -1, cachedCredit);
            }
        }
        if (SalesQueries.isOverCreditLimit(AppConfig.getCustomerId(), cachedCredit)) {
            BigDecimal creditSafety = SalesQueries.getSafetyCreditAmount(AppConfig.getCustomerId());
            String title = host.getString(R.string.calculate_check);
            // Both amounts are rounded to two places, half up, so 1234.565 becomes 1234.57. They
            // fill the two slots of the calculate_check format string.
            String msg = String.format(title, cachedCredit.setScale(2, BigDecimal.ROUND_HALF_UP), creditSafety.setScale(2, BigDecimal.ROUND_HALF_UP));
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(host.activity);
            builder.title = "提示";
            builder.message = msg;
            builder.positiveText = "确定";
            builder.show();
            // Over the credit limit, the user is warned, submitting is cleared, and the swipe is never
            // requested.
            host.submitting = false;
            return;
        }
        // submitting is set and submitPayment is called only when the credit-limit check passes.
        host.submitting = true;
        host.submitPayment();
    }

    @Override
    public void onMessage(String msg) {
        // Progress is always dismissed and submitting always cleared, even when a dialog was
        // already shown and this one is skipped.
        UiHelper.dismissProgress();
        host.submitting = false;
        if (!host.warned) {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(host.activity);
            builder.title = "配送在线检测提示";
            builder.message = msg;
            builder.positiveText = "确定";
            builder.show();
            host.warned = true;
        }
    }

    @Override
    public void onWarning(String msg) {
        // Empty messages are ignored, and unlike onMessage, the progress dialog and submitting are
        // left as they are.
        if (!TextUtils.isEmpty(msg) && !host.warned) {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(host.activity);
            builder.title = "配送在线检测提示";
            builder.message = msg;
            builder.positiveText = "确定";
            builder.show();
            host.warned = true;
        }
    }
}
