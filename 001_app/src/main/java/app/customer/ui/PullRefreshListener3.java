/*
 * Forwards the push-up load-more gesture to a MessageListFragment2. Each load-more advances the
 * host's page index by one and starts a load with mode 1. The other callbacks do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class PullRefreshListener3 implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final MessageListFragment2 host;
    public PullRefreshListener3(MessageListFragment2 host) {
        this.host = host;
    }
	//---------
	@Override
	public void onPushEnable(boolean loading) {

	}
	@Override
	public void onPushDistance(int distance) {

	}
	//---------
	@Override
	public void onLoadMore() {
		host.pageIndex += 1;
		MessageListFragment2.startLoad(host, 1);
	}
}
