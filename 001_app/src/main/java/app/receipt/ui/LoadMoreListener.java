/*
 * Connects SuperSwipeRefreshLayout's push-to-load-more gesture to SfkListFragment. Each load-more
 * adds one to pageIndex and calls loadPage, which appends that page. The distance and enable
 * callbacks do nothing.
 */
package app.receipt.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {

    public final SfkListFragment fragment;

    public LoadMoreListener(SfkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        fragment.pageIndex += 1;
        fragment.loadPage();
    }

    @Override
    public void onPushEnable(boolean isLoading) {

    }

    @Override
    public void onPushDistance(int distanceY) {

    }
}
