/*
 * Receives a loaded agreement list for a SelectorView. A non-empty list is stored in the loader,
 * its first item is selected and shown, and the SelectorView loads it. An empty list hides the
 * receipt's agreement section. Errors are logged and shown as a toast.
 */
package app.ui.list;

import app.receipt.ui.ActionBinding;
import app.sales.Agreement;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class SalesCallbackObserver implements Observer {
    public final SelectorView owner;

    public SalesCallbackObserver(SelectorView selectorView) {
        this.owner = selectorView;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable th) {
        SalesQueries.logError("收付款返还现金加载陈列协议出错", th.getMessage());
        UiHelper.showToast("收付款返还现金加载陈列协议出错！");
    }

    @Override
    public void onNext(Object obj) {
        List list = (List) obj;
        // The list is stored before the size check, so even an empty result replaces the old
        // items.
        this.owner.loader.items = (List<Agreement>) list;
        if (list.size() > 0) {
            SelectorView selector = this.owner;
            selector.pendingTask = (Agreement) list.get(0);
            selector.loader.index = 0;
            selector.loader.notifyDataSetChanged();
            SelectorView.load(this.owner, (Agreement) list.get(0));
            return;
        }
        SelectorView.OnSelectedListener listener = this.owner.selectedListener;
        // The listener must be an ActionBinding; it is cast to that type to reach its receipt.
        if (listener != null) {
            ((ActionBinding) listener).receipt.hideAgreement();
        }
    }
}
