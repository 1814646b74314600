/*
 * Observer that shows a loading dialog over the current activity when subscribed, passes each
 * received Table to the listener's mark method, and dismisses the dialog on completion or error,
 * showing the error message as a toast in the latter case.
 */
package app.sales.query;

import app.data.Table;
import app.main.MainActivity;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class OrderLoadCallback implements Observer {
    public final SaleOrderService.Marker2 listener;

    public OrderLoadCallback(SaleOrderService saleOrderService, SaleOrderService.Marker2 listener) {

        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d2) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity,
                "正在加载", "正在加载订单信息......请稍等！");
    }

    @Override
    public void onNext(Object o) {
        // Each element is cast to Table; with a null listener it is dropped.
        Table table = (Table) o;
        if (this.listener != null) {
            this.listener.mark(table);
        }
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showToast(e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
