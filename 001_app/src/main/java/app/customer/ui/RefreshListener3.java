/*
 * Pull-to-refresh listener for StockOutChildFragment. A refresh resets the refresh layout, rewinds
 * pageIndex to 1 and reloads online data with false, so the list starts again from its first page.
 * Pull distance and enable callbacks do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener3 implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final StockOutChildFragment stockOutChildFragment;

    @Override
    public void onPullDistance(int i) {
    }

    @Override
    public void onPullEnable(boolean z) {
    }

    public RefreshListener3(StockOutChildFragment stockOutChildFragment) {
        this.stockOutChildFragment = stockOutChildFragment;
    }

    @Override
    public void onRefresh() {
        this.stockOutChildFragment.listRefreshLayout.reset();
        this.stockOutChildFragment.pageIndex = 1;
        this.stockOutChildFragment.loadOnlineData(false);
    }
}
