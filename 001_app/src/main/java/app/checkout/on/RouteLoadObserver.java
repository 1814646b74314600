package app.checkout.on;

import app.data.Row;
import app.net.Settings2;
import app.util2.UiHelper;

import java.util.Date;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * UI part of "择日配送": when the server state allows it, moves the customer's undelivered orders
 * to the chosen date (state 104).
 */
public class RouteLoadObserver implements Observer<Settings2> {
    public final DeliveryOrderFragment fragment;
    public final Row row;
    public final Date date;

    public RouteLoadObserver(DeliveryOrderFragment fragment, Row row, Date date) {
        this.fragment = fragment;
        this.row = row;
        this.date = date;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(fragment.activity, "配送在线监测", "正在监测配送的订单......");
    }

    @Override
    public void onNext(Settings2 result) {
        UiHelper.dismissProgress();
        if (fragment.checkOrderStatus(result, row)) {
            fragment.changeOrderDate(row, date, 104);
        }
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
