/*
 * Receives each product table from ProductDataSource on the main thread and passes it, with the
 * host, to SalesOrderFragment.refreshOrders; subscription, error and completion events are
 * ignored.
 */
package app.sales.order;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class ProductLoadObserver implements Observer {
    public final SalesOrderFragment host;

    public ProductLoadObserver(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object value) {
        Table table = (Table) value;
        SalesOrderFragment.refreshOrders(host, table);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
