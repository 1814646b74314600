/*
 * Shows each emitted value, cast to String, in the owning editor's messageLabel; errors and
 * completion are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class TextObserver implements Observer {
    public final SaleRowEditor3 owner;

    public TextObserver(SaleRowEditor3 owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object data) {
        // An emitted item that is not a String throws ClassCastException here.
        String bz = (String) data;
        this.owner.messageLabel.setText(bz);

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
