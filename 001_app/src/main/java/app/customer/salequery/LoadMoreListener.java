/*
 * Advances the given fragment one page and reloads it when the user pushes up on a
 * SuperSwipeRefreshLayout, setting isRefreshing to true first. The distance and enable callbacks
 * do nothing.
 */
package app.customer.salequery;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final SaleCountBaseFragment fragment;

    public LoadMoreListener(SaleCountBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPushDistance(int progress) {

    }

    @Override
    public void onPushEnable(boolean isPullUp) {

    }

    @Override
    public void onLoadMore() {
        this.fragment.isRefreshing = true;
        // From page 1, the next load asks for page 2.
        ++this.fragment.pageIndex;
        this.fragment.loadSaleCount();
    }
}
