/*
 * Loads the next page of a PriceListView when the user pushes past the end of the
 * SuperSwipeRefreshLayout.
 */
package app.ui.list;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class PageLoadListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {

    public final PriceListView view;

    public PageLoadListener(final PriceListView view) {
        this.view = view;
    }

    @Override
    public void onPushDistance(int distance) {
    }

    // 加载下一页
    @Override
    public void onLoadMore() {
        // The page index is advanced before loadPriceList runs, so the call requests the following
        // page.
        view.pageIndex++;
        view.loadPriceList();
    }

    @Override
    public void onPushEnable(boolean triggered) {
    }
}
