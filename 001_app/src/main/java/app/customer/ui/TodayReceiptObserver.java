package app.customer.ui;

import android.widget.ArrayAdapter;

import app.location.GridItem;
import app.util.bind.ValueHelper;

import g.a.f_2;
import g.a.i.b;

import java.math.BigDecimal;

/**
 * Writes today's receipts and payments total into a grid cell, then refreshes the grid on
 * completion.
 */
public class TodayReceiptObserver implements f_2 {
    public final HomeFragment host;
    public final GridItem summary;

    public TodayReceiptObserver(HomeFragment host, GridItem summary) {
        this.host = host;
        this.summary = summary;
    }

    @Override
    public void a(b d) {

    }

    @Override
    public void b(Object value) {
        BigDecimal payment = (BigDecimal) value;
        // The icon appears only for a nonzero total. Negative totals count as nonzero.
        summary.showIcon = payment.compareTo(BigDecimal.ZERO) != 0;
        // The amount is rounded half-up to 2 places. For example, 12.345 becomes "12.35".
        summary.subtitle = ValueHelper.newBuilder("今日收付款：").append(payment.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString();
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {
        ((ArrayAdapter) host.gridView.getAdapter()).notifyDataSetChanged();
    }
}
