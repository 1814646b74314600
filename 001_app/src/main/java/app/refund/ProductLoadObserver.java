/*
 * Receives each product table from the keyword search and passes it to the presenter's
 * showCategory. Subscription, errors and completion are ignored, so a failed query leaves the
 * current list unchanged.
 */
package app.refund;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class ProductLoadObserver implements Observer {
    public final ReturnOrderFragment presenter;


    public ProductLoadObserver(ReturnOrderFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object value) {
        presenter.showCategory((Table) value);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
