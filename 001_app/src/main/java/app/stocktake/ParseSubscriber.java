/*
 * Observes a parse stream, showing a loading dialog on subscription and closing it on completion
 * or error. Each emitted string is written into the owner's search box, which is then revealed and
 * focused.
 */
package app.stocktake;

import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class ParseSubscriber implements Observer {

    public final StockCountFragment owner;

    public ParseSubscriber(StockCountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(owner.activity,"正在解析", "请稍候......");
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
    }

    @Override
    public void onNext(Object parseResult) {
        String newText = (String) parseResult;
        // Output is ignored once the owner's search box is gone.
        if (owner.searchInput == null) return;

        owner.showSearchBox();

        owner.searchInput.setText(newText);
        owner.searchInput.requestFocus();

    }
}
