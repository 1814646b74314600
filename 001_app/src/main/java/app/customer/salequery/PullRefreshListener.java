/*
 * Restarts the given fragment's list at page 1 when the user pulls down on a
 * SuperSwipeRefreshLayout, setting isRefreshing to false before loadSaleCount. The distance and
 * enable callbacks do nothing.
 */
package app.customer.salequery;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class PullRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final SaleCountBaseFragment fragment;

    public PullRefreshListener(SaleCountBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPullEnable(boolean isPullDown) {

    }

    @Override
    public void onPullDistance(int progress) {

    }

    @Override
    public void onRefresh() {
        this.fragment.isRefreshing = false;
        this.fragment.pageIndex = 1;
        this.fragment.loadSaleCount();
    }
}
