/*
 * Handles the swipe layout's push-to-load-more by advancing the owner page's salesman page index
 * and fetching that page on the application's single-thread executor.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final VehicleDispatchPage owner;

    @Override
    public void onPushEnable(boolean enable) {
    }

    @Override
    public void onLoadMore() {
        VehicleDispatchPage owner = this.owner;
        // The index is incremented on the calling thread before the task is queued, so each push
        // requests the next page, and the single thread runs the queued fetches one after another.
        ++owner.salesmanPageIndex;
        CurrentApplication.singleThreadExecutor.execute(() -> {
            owner.fetchSalesmanPage();
        });
    }

    public LoadMoreListener(VehicleDispatchPage owner) {
        this.owner = owner;
    }

    @Override
    public void onPushDistance(int distance) {

    }
}
