/*
 * Loads the next vehicle page when the user pushes past the end of the list. The page index is
 * incremented first, then fetchVehiclePage is handed to the application's singleThreadExecutor.
 * Push distance and enable events are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

public class RefreshOwnerListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final VehicleDispatchPage host;

    @Override
    public void onPushDistance(int distance) {
    }

    @Override
    public void onPushEnable(boolean enable) {
    }

    @Override
    public void onLoadMore() {
        ++host.vehiclePageIndex;
        CurrentApplication.singleThreadExecutor.execute(host::fetchVehiclePage);
    }

    public RefreshOwnerListener(VehicleDispatchPage activity) {
        this.host = activity;
    }
}
