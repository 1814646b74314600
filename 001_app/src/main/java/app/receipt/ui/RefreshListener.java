/*
 * Connects the pull-to-refresh gesture to SfkListFragment. Each refresh resets pageIndex to 1 and
 * calls loadPage, which then replaces pageData instead of appending to it. The distance and enable
 * callbacks are empty.
 */
package app.receipt.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    public final SfkListFragment fragment;

    public RefreshListener(SfkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.pageIndex = 1;
        fragment.loadPage();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean isRefreshing) {

    }
}
