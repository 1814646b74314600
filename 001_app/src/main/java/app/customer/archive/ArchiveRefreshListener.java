/*
 * Turns a pull-to-refresh gesture into a reload of the fragment's customer. Changes in pull
 * distance and in whether pulling is enabled are ignored.
 */
package app.customer.archive;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class ArchiveRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final CustomerVisitFragment activity;

    public ArchiveRefreshListener(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void onRefresh() {
        activity.reloadCustomer();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean enable) {

    }
}
