/*
 * Forwards a pull-to-refresh to the host's uiHandler as message 2; pull distance and enable
 * callbacks are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SwipeRefreshListener2 implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final CustomerListFragment2 host;

    public SwipeRefreshListener2(CustomerListFragment2 host) {
        this.host = host;
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onRefresh() {
        // What message 2 does is decided by the handler in CustomerListFragment2.
        host.uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void onPullEnable(boolean enable) {

    }
}
