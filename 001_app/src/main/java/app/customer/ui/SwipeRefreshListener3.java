/*
 * Pull-to-refresh handler for MessageListFragment2 that resets the owner's pageIndex to 1 and
 * calls MessageListFragment2.startLoad(owner, 0); the pull-enable and distance callbacks do
 * nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SwipeRefreshListener3 implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final MessageListFragment2 owner;

    @Override
    public void onRefresh() {
        // The page is reset before the load starts, so it begins again from the first page.
        owner.pageIndex = 1;
        MessageListFragment2.startLoad(owner, 0);
    }

    public SwipeRefreshListener3(MessageListFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onPullEnable(boolean isHalfRefresh) {
    }

    @Override
    public void onPullDistance(int mDistance) {
    }
}
