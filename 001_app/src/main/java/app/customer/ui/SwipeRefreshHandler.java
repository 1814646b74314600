/*
 * Forwards pull-to-refresh events from a SuperSwipeRefreshLayout to the owning HomeGridFragment: a
 * refresh reloads its statistics, and the pull-enable and pull-distance callbacks do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SwipeRefreshHandler implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    public final HomeGridFragment owner;

    public SwipeRefreshHandler(HomeGridFragment teamBuyFragment2) {
        this.owner = teamBuyFragment2;
    }

    @Override
    public void onPullEnable(boolean isPull) {

    }

    @Override
    public void onRefresh() {
        owner.loadStatistics();
    }

    @Override
    public void onPullDistance(int index) {

    }
}
