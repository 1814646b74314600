/*
 * Handles pull-to-refresh on VehicleDispatchPage's salesman list by resetting the page index to 1
 * and running fetchSalesmanPage on the application's single-thread executor, off the UI thread,
 * where queued fetches run one at a time. The pull-enable and distance callbacks do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

public class CustomerListRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
        public final VehicleDispatchPage owner;

        public CustomerListRefreshListener(VehicleDispatchPage owner) {
            this.owner = owner;
        }

        @Override
        public void onRefresh() {
            // The index is reset before the task is queued, so the fetch starts again from the
            // first page.
            owner.salesmanPageIndex = 1;
            CurrentApplication.singleThreadExecutor.execute(() -> owner.fetchSalesmanPage());
        }

        @Override
        public void onPullEnable(boolean isHalfRefresh) {

        }

        @Override
        public void onPullDistance(int mDistance) {

        }
    }
