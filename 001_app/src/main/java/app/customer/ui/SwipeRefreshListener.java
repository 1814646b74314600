/*
 * Connects the pull-up gesture of the swipe layout to the stock-out list. Only load-more does
 * anything: it asks the fragment to load online data. Distance and enable callbacks are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SwipeRefreshListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final StockOutChildFragment owner;

    public SwipeRefreshListener(StockOutChildFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPushDistance(int distance) {
    	
    }

    @Override
    public void onPushEnable(boolean enabled) {
    	
    }

    @Override
    public void onLoadMore() {
        owner.loadOnlineData(true);
    }
}
