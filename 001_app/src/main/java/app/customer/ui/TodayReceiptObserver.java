/*
 * Shows today's received and paid total on a home grid item: the BigDecimal value sets the item's
 * icon flag and subtitle, and the grid is redrawn on completion.
 */
package app.customer.ui;

import android.widget.ArrayAdapter;

import app.location.GridItem;
import app.util.bind.ValueHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;

public class TodayReceiptObserver implements Observer {
    public final HomeFragment host;
    public final GridItem summary;

    public TodayReceiptObserver(HomeFragment host, GridItem summary) {
        this.host = host;
        this.summary = summary;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object value) {
        BigDecimal payment = (BigDecimal) value;
        // The icon shows for any non-zero total, negative ones included; compareTo ignores scale,
        // so 0.00 counts as zero.
        summary.showIcon = payment.compareTo(BigDecimal.ZERO) != 0;
        // Rounded half up to two places, e.g. 12.345 becomes "12.35" and 7 becomes "7.00".
        summary.subtitle = ValueHelper.newBuilder("今日收付款：").append(payment.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString();
    }

    @Override
    public void onError(Throwable e) {

    }

    /**
     * Only completion refreshes the grid, so a value delivered by onNext appears after onComplete;
     * an error leaves the grid unchanged.
     */
    @Override
    public void onComplete() {
        ((ArrayAdapter) host.gridView.getAdapter()).notifyDataSetChanged();
    }
}
