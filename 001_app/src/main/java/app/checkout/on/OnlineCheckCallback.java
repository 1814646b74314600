/*
 * Turns the status events of an online delivery check into UI on the owning SalesFragment. It
 * shows a loading dialog, then either rebuilds the cart from the returned result set or shows a
 * confirm dialog with the check's message.
 */
package app.checkout.on;

import android.text.TextUtils;

import app.data.ResultSet;
import app.ui.dialog.ConfirmDialog;
import app.util2.DeliveryTask;
import app.util2.UiHelper;
import app.util2.UiUtils;
public class OnlineCheckCallback implements DeliveryTask.StatusCallback {

    // 成员变量
    public final SalesFragment owner;

    // 构造方法
    public OnlineCheckCallback(final SalesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete() {
        UiUtils.showLoading(this.owner.activity, "配送在线监测",
                "正在监测配送的订单......");
    }

    @Override
    public void onSuccess(final Object data) {
        // The result is stored on the owner before initCart runs. A failure in initCart is only
        // shown as a toast, and the progress dialog is dismissed either way.
        owner.sourceOrders = (ResultSet) data;

        try {
            SalesFragment.initCart(owner);
        }
        catch (Exception error) {
            UiUtils.showToast(error.getMessage());
        }

        UiHelper.dismissProgress();
    }

    @Override
    public void onWarning(final String tip) {
        // A null or empty tip shows nothing, and unlike onMessage this leaves the progress dialog
        // up.
        if (!TextUtils.isEmpty(tip)) {
            ConfirmDialog.ConfirmDialogBuilder builder =
                    new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
            builder.title = "配送在线检测提示";
            builder.message = tip;
            builder.confirmText = "确定";
            builder.show();
        }
    }

    @Override
    public void onMessage(final String tip) {
        ConfirmDialog.ConfirmDialogBuilder builder =
                new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
        builder.title = "配送在线检测提示";
        builder.message = tip;
        builder.confirmText = "确定";
        builder.show();
        UiHelper.dismissProgress();
    }
}
