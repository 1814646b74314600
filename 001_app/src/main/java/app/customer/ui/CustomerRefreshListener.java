/*
 * Restarts vehicle paging on pull-to-refresh: the page index on the given VehicleDispatchPage is
 * set back to 1, and fetchVehiclePage runs on the application's single-thread executor instead of
 * the calling thread.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

public class CustomerRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final VehicleDispatchPage fragment;

    public CustomerRefreshListener(VehicleDispatchPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // reload from the first page
        VehicleDispatchPage fragment = this.fragment;
        // The index is reset before the fetch is queued so that the fetch reads page 1, and the
        // executor runs queued fetches one at a time in order.
        fragment.vehiclePageIndex = (1);
        CurrentApplication.singleThreadExecutor.execute(() -> {
            fragment.fetchVehiclePage();
        });
    }

    /**
     * Pull-state callbacks do nothing; only onRefresh reacts.
     */
    @Override
    public void onPullEnable(boolean isRefreshing) {

    }

    @Override
    public void onPullDistance(int offset) {

    }
}
