/*
 * Forwards a push-to-load-more gesture to OrderListFragment.loadOrders.
 */
package app.sales.order;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final OrderListFragment owner;

    public LoadMoreListener(OrderListFragment owner){
        this.owner = owner;
    }
    @Override
    public void onPushDistance(int progress) {}

    @Override
    public void onPushEnable(boolean isRefreshing) {}

    /**
     * Passes the owner's isLoaded flag through unchanged; both push callbacks do nothing.
     */
    @Override
    public void onLoadMore() {
        this.owner.loadOrders(this.owner.isLoaded);
    }
}
