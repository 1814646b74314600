/*
 * RxJava observer that calls HomeGridFragment.loadStatistics for each item it receives, ignoring
 * subscription, errors and completion.
 */
package app.customer.ui;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RefreshObserver implements Observer {
    public final HomeGridFragment owner;

    public RefreshObserver(HomeGridFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object o) {
        // Each item is cast to Long, so an item of any other type throws here.
        Long result = (Long) o;
        owner.loadStatistics();
    }

    @Override
    public void onError(Throwable t) {
    }

    @Override
    public void onComplete() {
    }

}
