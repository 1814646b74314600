/*
 * Observes an allocation-date change: onSubscribe shows a progress dialog on the current activity,
 * and onNext reloads the DeliveryOrderFragment from its cache and then calls
 * DataNotifier.notifyChanged. onComplete and onError both dismiss that dialog, and onError also
 * shows the exception message in an alert.
 */
package app.checkout.on;

import app.sales.client.activity.BaseActivity;
import app.sales.client.query.DataNotifier;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class AllocateObserver implements Observer {

    public final DeliveryOrderFragment owner;

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showAlert((BaseActivity) UiHelper.currentActivity, e.getMessage(), new Object[0]);
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }

    @Override
    public void onNext(Object value) {
        // Runs once per emitted value; the value itself is not read.
        owner.refreshFromCache();

        DataNotifier.notifyChanged();
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        UiHelper.showProgress((BaseActivity) UiHelper.currentActivity, "择日配货", "正在调整配货日期...请稍等！");
    }

    public AllocateObserver(DeliveryOrderFragment owner) {
        this.owner = owner;
    }
}
