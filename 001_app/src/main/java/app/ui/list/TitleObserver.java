/*
 * Shows each received String in the host editor's messageView; subscription, errors and completion
 * are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class TitleObserver implements Observer {
    public final SaleRowEditor2 host;

    public TitleObserver(SaleRowEditor2 saleRowEditor2) {
        this.host = saleRowEditor2;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object o) {
        // A non-String value fails this cast.
        String s = (String) o;
        host.messageView.setText(s);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
