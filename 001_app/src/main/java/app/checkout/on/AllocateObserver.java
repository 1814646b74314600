package app.checkout.on;

import app.sales.client.activity.BaseActivity;
import app.sales.client.query.DataNotifier;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

/**
 * Shows progress while the delivery date changes, then refreshes the cached list and notifies
 * listeners on success.
 */
public class AllocateObserver implements f_2 {

    public final DeliveryOrderFragment owner;

    /**
     * On error the progress dialog is hidden and the error message is shown in an alert.
     */
    @Override
    public void a(Throwable e) {
        UiHelper.hideProgress();
        UiHelper.showAlert((BaseActivity) UiHelper.currentActivity, e.getMessage(), new Object[0]);
    }

    @Override
    public void a() {
        UiHelper.hideProgress();
    }

    @Override
    public void b(Object value) {
        owner.refreshFromCache();

        DataNotifier.notifyChanged();
    }

    @Override
    public void a(b disposable) {
        UiHelper.showProgress((BaseActivity) UiHelper.currentActivity, "择日配货", "正在调整配货日期...请稍等！");
    }

    public AllocateObserver(DeliveryOrderFragment owner) {
        this.owner = owner;
    }
}
