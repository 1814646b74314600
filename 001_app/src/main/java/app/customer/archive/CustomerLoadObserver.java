/*
 * Handles the customer load stream. It shows a loading dialog on subscribe, then refreshes the
 * tabs and customer view whether the load emits a value or fails, and enters the store afterwards
 * when checkedFlag is set. On completion it checks whether a different customer is being visited
 * and, if so, shows a return-to-visit prompt.
 */
package app.customer.archive;

import android.view.View;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class CustomerLoadObserver implements Observer<Integer> {
    public final CustomerVisitFragment activity;

    public CustomerLoadObserver(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(activity.activity, "客户档案", "正在加载客户信息...");
    }

    @Override
    public void onNext(Integer value) {
        activity.initTabs();
        activity.refreshCustomerView();
        if (activity.checkedFlag) {
            activity.enterStore();
        }
    }

    @Override
    public void onError(Throwable e) {
        // An error takes the same UI path as a value and also dismisses the dialog, because RxJava
        // ends a stream with either onError or onComplete, never both.
        activity.initTabs();
        activity.refreshCustomerView();
        UiHelper.dismissProgress();
        if (activity.checkedFlag) {
            activity.enterStore();
        }
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
        // The prompt appears only when the stored visit customer id is a non-empty GUID and
        // differs from this fragment's customer. In that case message 3 is posted to the
        // fragment's handler one second later.
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            if (!AppConfig.getCustomerId().equals(activity.customer.id)) {
                activity.beforeVisitLayout.setVisibility(View.GONE);
                activity.addressZoomText.setText(activity.getResources().getString(R.string.txtBackVisitCustomer, AppConfig.getCustomerName()));
                activity.actionLayout.setVisibility(View.VISIBLE);
                activity.handler.sendEmptyMessageDelayed(3, 1000);
            }
        }
    }
}
