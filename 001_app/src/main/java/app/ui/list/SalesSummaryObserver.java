/*
 * Receives a sales summary Table and writes its first row into a CustomerItemView's tag, extra and
 * type text views.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;


import java.math.BigDecimal;
import java.util.Date;

public class SalesSummaryObserver implements Observer {
    public final CustomerItemView holder;

    public SalesSummaryObserver(CustomerItemView holder) {

        this.holder = holder;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }


    @Override
    public void onNext(Object data) {
        Table table = (Table) data;

        // Without a tagView the whole update is skipped; an empty table shows 销售： with -- as a
        // placeholder and clears the type text.
        if (holder.tagView != null) {
            if (table.getRowCount() == 0) {
                holder.tagView.setText("销售：");
                holder.extraView.setText("--");
                holder.typeView.setText("");
            } else {
                Row row = table.getRow(0);
                StringBuilder builder = new StringBuilder();
                holder.tagView.setText(ValueHelper.appendFieldSuffixReturn(row.table, "lbmc", row, builder, ":"));
                // hjje is formatted to two places half-up, so 12.345 becomes 12.35; the date then
                // shows as MM-dd followed by the Chinese weekday name.
                holder.extraView.setText(ValueHelper.formatScaledPlain(row, row.table.getFieldIndex( "hjje" ), -1, 2, BigDecimal.ROUND_HALF_UP));

                Date d = row.getDate(row.table.getFieldIndex( "rq" ));
                holder.typeView.setText(DateUtils.format(d, "MM-dd") + " " + DateUtils.getChineseWeekday(d));
            }
        }

    }


    /**
     * Errors arrive here and are discarded, leaving the previous texts on screen.
     */
    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
