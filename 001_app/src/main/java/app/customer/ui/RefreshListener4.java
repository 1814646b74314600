/*
 * Turns a load-more gesture into message 2 on the host CustomerListFragment2's uiHandler; the
 * distance and enable callbacks do nothing.
 */
package app.customer.ui;

import android.os.Handler;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener4 implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final CustomerListFragment2 host;
    public RefreshListener4(CustomerListFragment2 host) {
        this.host = host;
    }

    @Override
    public void onLoadMore() {
        // The handler is read from the host on each call, so it must be set before the gesture
        // fires.
        final Handler uiHandler = this.host.uiHandler;
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void onPushDistance(int distance) {

    }

    @Override
    public void onPushEnable(boolean loading) {

    }
}
