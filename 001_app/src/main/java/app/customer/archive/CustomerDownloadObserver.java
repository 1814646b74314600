package app.customer.archive;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

/**
 * Observer for a forced download; on failure it shows the message and stops the pull-to-refresh
 * spinner.
 */
public class CustomerDownloadObserver implements f_2<Integer> {
    public final CustomerVisitFragment activity;

    public CustomerDownloadObserver(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void a(b d) {
        UiHelper.showLoading(activity.activity, "客户档案", "正在加载客户信息...");
    }

    @Override
    public void b(Integer value) {
        activity.initTabs();
        activity.refreshCustomerView();
    }

    @Override
    public void a(Throwable e) {
        UiHelper.showToast(ValueHelper.newBuilder("下载失败：")
                .append(e.getMessage()).toString());
        UiHelper.dismissProgress();
        // Spinner is reset only on error; success relies on the view refresh.
        if (activity.refreshLayout.refreshing) {
            activity.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void a() {
        UiHelper.dismissProgress();
    }
}
