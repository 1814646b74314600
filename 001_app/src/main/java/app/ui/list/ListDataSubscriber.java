/*
 * RxJava observer that puts each emitted Table into the owner's adapter. The whole table goes into
 * adapter.data, then its rows into setItems.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.data.Table;


public class ListDataSubscriber implements Observer {

    public final InspectionItemView2 owner;

    @Override
    public void onSubscribe(Disposable a) {

    }

    @Override
    public void onNext(Object data) {
        // A value that is not a Table throws ClassCastException here; onSubscribe, onError and
        // onComplete do nothing.
        Table table = (Table) data;
        owner.adapter.data = table;
        owner.adapter.setItems(table.rows);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    public ListDataSubscriber(InspectionItemView2 owner) {
        this.owner = owner;
    }
}
