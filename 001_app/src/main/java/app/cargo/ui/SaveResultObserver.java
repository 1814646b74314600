/*
 * Receives search results and hands each Table to the fragment's showProducts; subscription,
 * completion and errors cause no action.
 */
package app.cargo.ui;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class SaveResultObserver implements Observer {
    public final CarOrderFragment activity;

    public SaveResultObserver(CarOrderFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Object value) {
        // Values come from LoadOrderSubscriber, so each is a Table.
        Table table = (Table) value;
        activity.showProducts(table);
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }
    @Override
    public void onComplete() {

    }
    @Override
    public void onError(Throwable error) {

    }
}
