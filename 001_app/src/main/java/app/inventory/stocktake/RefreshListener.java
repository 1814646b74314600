/*
 * Sends the owning fragment back to its first page of order rows on pull-to-refresh and reloads.
 */
package app.inventory.stocktake;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener
{
    public final RedFlushOrderFragment owner;

    public RefreshListener(RedFlushOrderFragment fragment)
    {
        owner=fragment;
    }

    @Override
    public void onPullEnable(boolean b) {

    }

    @Override
    public void onRefresh() {
        // Reset before calling loadOrderRows, undoing any load-more increments.
        owner.pageIndex = 1;
        owner.loadOrderRows();
    }

    @Override
    public void onPullDistance(int i) {

    }
}
