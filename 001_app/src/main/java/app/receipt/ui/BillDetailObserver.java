/*
 * Receives the bill detail load on the main thread. A loading dialog opens on subscribe, and the
 * single ResultSet is handed to the fragment's setTable. The dialog is closed by whichever
 * terminal event arrives, and an error's message is shown as a toast.
 */
package app.receipt.ui;

import app.data.ResultSet;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class BillDetailObserver implements Observer {
    public final CollectMoneyDetailFragment fragment;

    public BillDetailObserver(CollectMoneyDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(fragment.activity, "正在加载", "正在加载请稍候......");
    }

    @Override
    public void onNext(Object o) {
        // The cast assumes the upstream emits a ResultSet, as BillInfoOnSubscribe does.
        ResultSet resultSet = (ResultSet) o;

        fragment.setTable(resultSet);
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showToast(e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
