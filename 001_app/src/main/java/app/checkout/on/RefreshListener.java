/*
 * Handles pull-to-refresh on a PendingSplitFragment; the pull distance and enable callbacks are
 * ignored.
 */
package app.checkout.on;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    public final PendingSplitFragment owner;

    @Override
    public void onPullEnable(boolean isPullDown) {

    }

    @Override
    public void onRefresh() {
        // Clearing locateOnSelect lets LoadMoreListener load again, and the page index returns to
        // 1 before reloadData runs.
        owner.locateOnSelect = false;
        owner.refreshLayout.resetLoadMore();
        owner.pageIndex = 1;
        owner.reloadData();
    }

    @Override
    public void onPullDistance(int i) {

    }

    public RefreshListener(PendingSplitFragment owner) {
        this.owner = owner;
    }
}
