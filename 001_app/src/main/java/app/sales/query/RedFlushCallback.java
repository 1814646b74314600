/*
 * Observer for the reversal operation: shows a progress dialog on subscribe, then dismisses it and
 * reports to the ResultCallback, true on completion and false with the error's message wrapped in
 * a new Exception on error.
 */
package app.sales.query;

import app.main.MainActivity;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RedFlushCallback implements Observer {

    public final SaleOrderService.ResultCallback callback;
    public RedFlushCallback(SaleOrderService saleOrderService, SaleOrderService.ResultCallback callback) {

        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d2) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity,
                "正常红冲", "正在红冲请稍候......");
    }

    @Override
    public void onNext(Object o) {
        Integer v = (Integer) o;
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        if (this.callback != null) {
            this.callback.onResult(false, new Exception(e.getMessage()));
        }
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
        if (this.callback != null) {
            // Success also passes an Exception, with an empty message, so receivers should decide
            // by the boolean.
            this.callback.onResult(true, new Exception(""));
        }
    }
}
