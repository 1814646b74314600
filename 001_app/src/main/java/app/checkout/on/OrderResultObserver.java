/*
 * Receives product search results and passes each Table to the fragment's showScanResult;
 * subscription, errors and completion are ignored, so a failed or stale search shows nothing.
 */
package app.checkout.on;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class OrderResultObserver implements Observer {

    public final SalesFragment owner;

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object value) {
        Table table = (Table) value;
        owner.showScanResult(table);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    public OrderResultObserver(SalesFragment owner) {
        this.owner = owner;
    }
}
