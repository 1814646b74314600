/*
 * Receives today's visit count, writes it into a home grid item's subtitle, and on completion
 * tells the grid adapter to redraw so the new subtitle appears. Errors are ignored and leave the
 * subtitle as it was.
 */
package app.customer.ui;

import android.widget.ArrayAdapter;

import app.location.GridItem;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class VisitCountSubscriber implements Observer {

    public final HomeFragment owner;
    public final GridItem counter;

    public VisitCountSubscriber(HomeFragment owner, GridItem item) {
        this.owner = owner;
        this.counter = item;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object data) {
        Integer count = (Integer) data;
        // Only the item object changes here; the grid redraws in onComplete, so a stream that
        // errors never shows the new count.
        counter.subtitle = "今日拜访：" + count + " 家";
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {
        ((ArrayAdapter) owner.gridView.getAdapter()).notifyDataSetChanged();
    }
}
