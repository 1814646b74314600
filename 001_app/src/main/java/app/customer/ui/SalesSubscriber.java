/*
 * Fills the recent-sales panel of ProductImageFragment2 from a Table emitted by an observable;
 * completion, errors and subscription are ignored. Each row's unit price dj, quantity sl and date
 * rq become a date-and-weekday label, a formatted quantity and a per-big-unit price. Only the
 * first two rows reach the screen.
 */
package app.customer.ui;

import android.view.View;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.Date;

public class SalesSubscriber implements Observer {

    public final ProductImageFragment2 salesView;

    public SalesSubscriber(ProductImageFragment2 owner) {
        this.salesView = owner;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable ignored) {

    }

    @Override
    public void onNext(Object result) {

        Table table = (Table) result;

        // A null layout means the fragment's views are gone, so results arriving late are dropped.
        if (salesView.salesLayout == null) {
            return;
        }

        // The panel is revealed when any rows exist; it is never hidden here.
        if (table.getRowCount() > 0) {
            salesView.salesLayout.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < table.getRowCount(); i++) {

            Row row = table.getRow(i);

            BigDecimal price = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            int quantity = row.getInt(row.table.getFieldIndex("sl"));
            Date date = row.getDate(row.table.getFieldIndex("rq"));
            // Unit price times the product's conversionRate, rounded to two places HALF_UP. For
            // example, 2.5 × 12 gives 30.00, shown as "30.00/" followed by bigUnit.
            BigDecimal amount = price.multiply(salesView.product.conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP);

            String weekText = DateUtils.getWeekOfDate(date);

            String dateText = DateUtils.format2(date, "MM-dd") + "，" + weekText + " 销售";
            String textText = salesView.product.formatQuantity(quantity);
            String textText2 = amount.toPlainString() + "/" + salesView.product.bigUnit;

            // Row 0 fills the always-present first line. Row 1 also makes the second layout
            // visible.
            if (i == 0) {
                salesView.firstDateView.setText(dateText);
                salesView.firstQuantityView.setText(textText);
                salesView.firstAmountView.setText(textText2);
            }
            else if (i == 1) {
                salesView.secondLayout.setVisibility(View.VISIBLE);
                salesView.secondDateView.setText(dateText);
                salesView.secondQuantityView.setText(textText);
                salesView.secondAmountView.setText(textText2);
            }

            // The loop ends at index 2, after that row's values are computed, so no later rows are
            // read and only indices 0 and 1 are displayed.
            if (i == 2) {
                break;
            }
        }
    }

    @Override
    public void onSubscribe(Disposable d) {

    }
}
