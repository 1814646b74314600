/*
 * Moves the owning fragment to its next page of order rows when the swipe layout asks for more.
 */
package app.inventory.stocktake;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class LoadMoreListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener
{
    public final RedFlushOrderFragment owner;

    public LoadMoreListener(RedFlushOrderFragment fragment)
    {
        owner=fragment;
    }

    @Override
    public void onPushDistance(int i) {

    }

    @Override
    public void onPushEnable(boolean b) {

    }

    @Override
    public void onLoadMore() {
        // Raised by one before loadOrderRows runs, e.g. 1 to 2, until a refresh resets it.
        owner.pageIndex++;
        owner.loadOrderRows();
    }
}
