/*
 * Rx observer that writes each emitted value into the presenter's statusText and ignores
 * subscription, errors and completion.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class OrderTextObserver implements Observer {
    public final SaleRowView7 presenter;

    public OrderTextObserver(SaleRowView7 Presenter7) {
        super();
        presenter = Presenter7;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object value) {
        // Values must be Strings; anything else makes this cast throw.
        String text1 = (String)value;
        presenter.statusText.setText(text1);
    }

    @Override
    public void onError(Throwable error) {}

    @Override
    public void onComplete() {}
}
