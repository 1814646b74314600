/*
 * Pull-to-refresh listener for a PriceListView: a completed pull resets the owner's page index to
 * 1 and reloads the price list, and pull progress callbacks are ignored.
 */
package app.ui.list;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final PriceListView owner;
    public RefreshListener(PriceListView priceListView) {
        this.owner = priceListView;
    }

    @Override
    public void onRefresh() {
        owner.pageIndex = 1;//从第1页开始加载数据
        owner.loadPriceList();
    }

    @Override
    public void onPullEnable(boolean loading) {
    }

    @Override
    public void onPullDistance(int dy) {
    }
}
