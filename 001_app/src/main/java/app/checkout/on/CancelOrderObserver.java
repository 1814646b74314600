/*
 * Observer for a DeliveryOrderFragment's undo-distribution request: it shows a loading dialog on
 * subscribe, reloads the order list and starts a sync for each result, and dismisses the dialog on
 * error or completion.
 */
package app.checkout.on;

import app.main.MainActivity;
import app.sales.query.SyncManager;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class CancelOrderObserver implements Observer {

    
    public final DeliveryOrderFragment fragment;

    public CancelOrderObserver(DeliveryOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        //显示提示框
        UiHelper.showLoading((MainActivity)UiHelper.currentActivity,"撤销配货","正在撤销配货...请稍等！");
    }

    @Override
    public void onNext(Object o) {
        //刷新配送列表
    	Integer result = (Integer)o;
        fragment.reloadOrderList();
        //执行同步
        SyncManager.start();
    }

    /**
     * Under the RxJava contract onComplete does not follow onError, so both paths close the
     * loading dialog themselves.
     */
    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showMessage((MainActivity)UiHelper.currentActivity,e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
