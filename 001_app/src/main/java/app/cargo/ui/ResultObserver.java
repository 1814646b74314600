/*
 * Forwards the Boolean values of an RxJava stream to the fragment's resultListener and reports any
 * error as true; completion and subscription are ignored.
 */
package app.cargo.ui;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class ResultObserver implements Observer {

    public final BaseWarehouseFragment fragment;

    public ResultObserver(BaseWarehouseFragment baseWarehouseFragment) {
        fragment = baseWarehouseFragment;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onError(Throwable e) {
        BaseWarehouseFragment.OnResultListener resultListener = fragment.resultListener;
        if (resultListener != null) {
            resultListener.onResult(true);
        }
    }

    @Override
    public void onNext(Object result) {
        // The cast throws ClassCastException for non-Boolean values; the listener is read on each
        // call, so it may be set after subscribing.
        Boolean hasProducts = (Boolean) result;
        BaseWarehouseFragment.OnResultListener resultListener = fragment.resultListener;
        if (resultListener != null) {
            resultListener.onResult(hasProducts);
        }
    }
}
