/*
 * Shows lists that arrive from an RxJava stream. Each onNext replaces the items of the shared
 * ItemListener instance and refreshes it. An error is logged with its message and reported to the
 * user by toast.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.adapter.selector.data.ItemListener;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;


import java.util.List;

public class ProfitLoadSubscriber implements Observer {

    public final SelectorView owner;

    public ProfitLoadSubscriber(SelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object next) {
        // Each emission must be a List, or this cast throws.
        List subObj = (List) next;
        ItemListener d = ItemListener.instance;
        d.items = subObj;
        d.notifyDataSetChanged();
    }

    @Override
    public void onError(Throwable e) {
        SalesQueries.writeLog("加载陈列协议现金返还计划出错", e.getMessage());

        UiHelper.showToast("加载陈列协议现金返还计划出错！");

    }

    @Override
    public void onComplete() {

    }
}
