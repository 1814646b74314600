/*
 * Pull-to-refresh handler for OrderListFragment that restarts paging from the first page.
 */
package app.sales.order;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final OrderListFragment owner;

    public RefreshListener(OrderListFragment owner){
        this.owner = owner;
    }
    @Override
    public void onPullEnable(boolean isRefreshing) {}

    @Override
    public void onRefresh() {
        this.owner.listRefresh.reset();
        this.owner.pageIndex = 1;
        this.owner.loadOrders(false);
    }

    @Override
    public void onPullDistance(int direction) {}
}
