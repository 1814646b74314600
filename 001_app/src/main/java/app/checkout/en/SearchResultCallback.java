/*
 * Observes the background product search and hands each emitted table to the fragment for display.
 * Completion and errors are ignored.
 */
package app.checkout.en;

import app.data.Table;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class SearchResultCallback implements Observer {
    public final SalesCartFragment owner;

    public SearchResultCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(Object o) {
        // The cast holds for the stream built in SearchInputWatcher, whose subscriber emits
        // Tables.
        Table dtResult = (Table) o;
        SalesCartFragment.showRowsOf(owner, dtResult);
    }

    @Override
    public void onError(Throwable e) {
    }
}
