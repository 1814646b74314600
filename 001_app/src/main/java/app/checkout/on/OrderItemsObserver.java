package app.checkout.on;

import app.data.Row;
import app.net.Settings2;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * UI part of "撤销配送": hands the server state of the order to the fragment, which cancels the
 * delivery when that state allows it (onRetry).
 */
public class OrderItemsObserver implements Observer<Settings2> {
    public final DeliveryOrderFragment fragment;
    public final Row row;

    public OrderItemsObserver(DeliveryOrderFragment fragment, Row row) {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(fragment.activity, "配送在线监测", "正在监测配送的订单......");
    }

    @Override
    public void onNext(Settings2 result) {
        UiHelper.dismissProgress();
        fragment.onRetry(result, row);
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        fragment.onFailed(e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
