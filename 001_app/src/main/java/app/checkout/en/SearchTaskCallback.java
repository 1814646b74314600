/*
 * Observes a text-parsing task. It shows a loading dialog on subscribe, puts the resulting string
 * into the fragment's search field, and dismisses the dialog on completion or error.
 */
package app.checkout.en;

import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class SearchTaskCallback implements Observer {
    public final SalesCartFragment owner;

    public SearchTaskCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(owner.activity, "正在解析", "请稍候......");
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }

    @Override
    public void onNext(Object o) {
        String result = (String) o;
        if (owner.searchEdit != null) {
            // The search box is shown first, so the field is visible when it receives the text and
            // the focus.
            owner.showSearchBox();
            owner.searchEdit.setText(result);
            owner.searchEdit.requestFocus();
        }
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
    }
}
