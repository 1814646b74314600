/*
 * Restarts the return order list from page 1 on pull-to-refresh, keeping the current search text;
 * pull distance and enable events are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class PullRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final ReturnOrderFragment owner;

    @Override
    public void onRefresh() {
        owner.refreshLayout.reset();
        // Set before loadPage so that the first page is fetched.
        owner.pageIndex = 1;
        owner.loadPage(false, owner.searchEdit.getText().toString());
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean enabled) {

    }

    public PullRefreshListener(ReturnOrderFragment host) {
        owner = host;
    }
}
