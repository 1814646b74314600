/*
 * Forwards the boolean emitted by a check to the owner's resultListener. An error is reported as
 * true instead of failing, and subscription and completion are ignored.
 */
package app.refund;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class WarehouseCheckObserver implements Observer {
    public final OrderEditFragment owner;

    public WarehouseCheckObserver(OrderEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object value) {
        owner.resultListener.onResult((Boolean) value);
    }

    @Override
    public void onError(Throwable e) {
        owner.resultListener.onResult(true);
    }

    @Override
    public void onComplete() {
    }
}
