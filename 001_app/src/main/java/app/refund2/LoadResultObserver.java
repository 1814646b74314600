/*
 * Receives a lookup result on the main thread and passes the table to the owning fragment's
 * loadCartTable. Errors, completion and the subscription handle are ignored.
 */
package app.refund2;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


/**
 * 加载结果观察者
 */
public class LoadResultObserver implements Observer {

    public final SalesOrderFragment owner;

    public LoadResultObserver(SalesOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onNext(Object t) {
        // The cast relies on each emitted item being a Table, as TicketLookupSubscriber emits.
        Table table = (Table) t;
        owner.loadCartTable(table);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(Disposable d) {

    }
}
