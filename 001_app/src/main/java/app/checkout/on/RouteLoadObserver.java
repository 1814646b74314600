package app.checkout.on;

import app.main.MainActivity;
import app.sales.query.SyncManager;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of "择日配货" (OrderDateUpdater): shows progress while the delivery date of the lift's
 * orders is changed on the server, then reloads the delivery list and syncs; an error is shown
 * as a message.
 */
public class RouteLoadObserver implements Observer<Integer> {
    public final DeliveryOrderFragment owner;

    public RouteLoadObserver(DeliveryOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "择日配货", "正在调整配货日期...请稍等！");
    }

    @Override
    public void onNext(Integer result) {
        owner.reloadOrderList();
        SyncManager.start();
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
