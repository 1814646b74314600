/*
 * Drives the UI around a one-shot customer download. It shows a loading dialog on subscribe and
 * rebuilds the tabs and refreshes the view on each value. On failure it shows a toast with the
 * error text, then clears the dialog and any active refresh spinner.
 */
package app.customer.archive;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class CustomerDownloadObserver implements Observer<Integer> {
    public final CustomerVisitFragment activity;

    public CustomerDownloadObserver(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(activity.activity, "客户档案", "正在加载客户信息...");
    }

    @Override
    public void onNext(Integer value) {
        // The tabs are rebuilt before the customer view refreshes, the same order the load
        // observer uses.
        activity.initTabs();
        activity.refreshCustomerView();
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.showToast(ValueHelper.newBuilder("下载失败：")
                .append(e.getMessage()).toString());
        UiHelper.dismissProgress();
        if (activity.refreshLayout.refreshing) {
            activity.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
