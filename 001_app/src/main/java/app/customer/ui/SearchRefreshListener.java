/*
 * Push-to-load-more listener for ReturnOrderFragment. Each load-more call runs loadPage with the
 * fragment's dataLoaded value and the current search text, so later pages follow the active
 * filter. Push distance and enable callbacks do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SearchRefreshListener implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public final ReturnOrderFragment returnOrderFragment;

    @Override
    public void onPushDistance(int i) {
    }

    @Override
    public void onPushEnable(boolean z) {
    }

    @Override
    public void onLoadMore() {
        this.returnOrderFragment.loadPage(this.returnOrderFragment.dataLoaded, this.returnOrderFragment.searchEdit.getText().toString());
    }

    public SearchRefreshListener(ReturnOrderFragment returnOrderFragment) {
        this.returnOrderFragment = returnOrderFragment;
    }
}
