/*
 * Handles the swipe layout's pull-to-refresh by resetting the owner's page index to 1 and
 * restarting its load through MessageListFragment2.startLoad with 0; pull-enable and distance
 * events are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class StockOutRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final MessageListFragment2 owner;

    @Override
    public void onPullEnable(boolean enable) {
    }

    @Override
    public void onRefresh() {
        owner.pageIndex = 1;
        MessageListFragment2.startLoad(owner, 0);
    }

    @Override
    public void onPullDistance(int distance) {
    }

    public StockOutRefreshListener(MessageListFragment2 owner) {
        this.owner = owner;
    }
}
