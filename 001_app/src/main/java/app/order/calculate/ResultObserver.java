/*
 * Delivers search results to the fragment: each emitted value is cast to Table and shown through
 * showProductTable. Subscription, errors and completion lead to no showProductTable call.
 */
package app.order.calculate;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class ResultObserver implements Observer {
    public final ProductSelectionFragment owner;
    public ResultObserver(ProductSelectionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onNext(Object value) {
        Table dt = (Table) value;
        owner.showProductTable(dt);
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
