/*
 * Handles push-to-load-more on a PendingSplitFragment by calling loadPendingPage with the selected
 * salesman and the hasLoaded flag.
 */
package app.checkout.on;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {

    public final PendingSplitFragment owner;

    @Override
    public void onPushDistance(int maxY) {

    }

    @Override
    public void onPushEnable(boolean visible) {

    }

    @Override
    public void onLoadMore() {
        // While locateOnSelect is set, both indicators are switched off and nothing loads;
        // RefreshListener clears the flag.
        if (owner.locateOnSelect) {
            owner.refreshLayout.setRefreshing(false);
            owner.refreshLayout.setLoadMore(false);
            return;
        }

        owner.loadPendingPage(owner.selectedSalesmanId, owner.hasLoaded);
    }

    public LoadMoreListener(PendingSplitFragment owner) {
        this.owner = owner;
    }
}
