/*
 * Drives the UI around an order submission: shows a saving indicator on subscribe, prints the
 * submitted order, then on success clears the cart, restarts sync and offers printing, or on
 * failure shows the error and lets the user submit again.
 */
package app.cargo.ui;

import app.config.AppConfig;
import app.data.ResultSet;
import app.main.MainActivity;
import app.sales.query.SyncManager;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class SubmitObserver implements Observer {
    public final CarOrderFragment activity;
    public final ResultSet request;

    public SubmitObserver(CarOrderFragment activity, ResultSet request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "正在保存", "正在保存，请稍候......");
    }

    @Override
    public void onNext(Object value) {
        Integer orderId = (Integer) value;
        try {
            // The print uses the request tables and the draft bill's id, not the emitted value.
            CarOrderFragment.printOrder(activity, request, activity.billDraft.id);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onComplete() {
        CarOrderFragment fragment = this.activity;
        AppConfig.setReportRecord(null);
        fragment.clearCartTemp();
        SyncManager.start();
        // showPrintDialog is posted through the host activity's runOnUiThread, so it runs on the
        // UI thread whatever thread calls onComplete.
        fragment.activity.runOnUiThread(() -> {
            fragment.showPrintDialog();
        });
        UiHelper.dismissProgress();
        UiHelper.showToast("车辆要货提交成功！");
    }

    @Override
    public void onError(Throwable error) {
        activity.isSubmitting = false;
        UiHelper.dismissProgress();
        UiHelper.showMessage(activity.activity, error.getMessage());
        activity.paymentButton.setEnabled(true);
    }
}
