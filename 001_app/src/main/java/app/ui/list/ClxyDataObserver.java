/*
 * Receives a loaded Table for an AgreementCheckView and merges it into the view's currentItem,
 * then updates the header, the adapter and the load listener. The first result becomes
 * currentItem, and later ones are appended row by row, so successive pages accumulate in one
 * table.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.view.View;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.UiHelper;


import java.util.Iterator;

public class ClxyDataObserver implements Observer {
    public final AgreementCheckView host;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object result) {
        Table table = (Table) result;
        if (this.host.currentItem == null) {
            this.host.currentItem = table;
        } else {
            Iterator it = table.rows.iterator();
            while (it.hasNext()) {
                Row copied = this.host.currentItem.copyRow((Row) it.next());
                this.host.currentItem.addRow(copied);
            }
        }
        // The header stays hidden only when the first row was checked today or later
        if (this.host.currentItem != null && this.host.currentItem.getRowCount() > 0 &&
                DateUtils.compareDateTime(DateUtils.parseWithPattern(
                        this.host.currentItem.getRow(0).getString(this.host.currentItem.getRow(0).table.getFieldIndex("jcrq")),
                        "yyyy-MM-dd"), DateUtils.getToday()) != -1) {
            this.host.headerLayout.setVisibility(View.GONE);
        } else {
            this.host.headerLayout.setVisibility(View.VISIBLE);
            // When the header shows, the tip gets the current time formatted as a date plus hours
            // and minutes.
            this.host.tipView.setText(DateUtils.format2(DateUtils.now(), "yyyy-MM-dd HH:mm"));
            this.host.statusView.setText("未检查");
        }
        // Once dataLoaded is set, the merged table replaces adapter.data and its rows go to
        // setItems; before that, setData receives the whole table.
        if (this.host.dataLoaded) {
            this.host.adapter.setItems((this.host.adapter.data = this.host.currentItem).rows);
        } else {
            this.host.adapter.setData(this.host.currentItem);
        }
        if (this.host.loadListener != null) {
            this.host.loadListener.onAction();
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // On failure the page counter steps back by one, so a later load asks for the same page.
        // The progress indicator is closed here and in onComplete, not in onNext.
        this.host.pageIndex--;
        UiHelper.dismissProgress();
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }

    public ClxyDataObserver(AgreementCheckView view) {
        this.host = view;
    }
}
