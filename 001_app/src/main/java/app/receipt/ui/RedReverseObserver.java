/*
 * Reports a red-reversal run on the main thread, opening a loading dialog on subscribe. When
 * RollbackOnSubscribe emits, it notifies AppConfig.jeHandler if one is set and reloads the
 * fragment's list. Completion closes the dialog, shows a success toast and starts SyncManager. An
 * error closes the dialog and shows its message.
 */
package app.receipt.ui;

import app.util2.UiHelper;
import app.main.MainActivity;
import app.config.AppConfig;
import app.sales.query.SyncManager;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class RedReverseObserver implements Observer {
    public final RedReverseFragment fragment;

    public RedReverseObserver(RedReverseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "红冲", "正在红冲请稍等...");
    }

    @Override
    public void onNext(Object o) {
        // The emitted value is ignored; only its arrival matters.
        if(AppConfig.jeHandler != null) {
            AppConfig.jeHandler.onPreLoad();
        }
        //重新加载单据列表
        fragment.loadList();
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
        UiHelper.showToast("红冲成功！");
        SyncManager.start();
    }
}
