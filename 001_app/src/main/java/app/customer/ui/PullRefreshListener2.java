/*
 * Handles pull-to-refresh on the customer list page by restarting location updates, then letting
 * the page finish its refresh and hiding the header text if it is visible. Pull distance and
 * enable callbacks are ignored.
 */
package app.customer.ui;

import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class PullRefreshListener2 implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    public final CustomerListFragment2 page;

    public PullRefreshListener2(CustomerListFragment2 page) {
        this.page = page;
    }


    @Override
    public void onRefresh() {
        // 重新定位
        AMapLocationClient client = this.page.locationClient;
        // Stopping and then starting forces a new location request; the step is skipped while the
        // page has no client.
        if (client != null) {
            client.stopLocation();
            this.page.locationClient.startLocation();
        }

        page.onRefreshDone();
        if (this.page.headerText.getVisibility() == View.VISIBLE) {
            this.page.headerText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean canSwipeRefresh) {

    }
}
