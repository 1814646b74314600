/*
 * Lets the pull-to-refresh layout work only while the list is scrolled to its very top, and clears
 * focus from the charge field once scrolling starts.
 */
package app.receipt.ui;

import android.widget.AbsListView;

/**
 * 滚动监听
 */
public class ListScrollListener implements AbsListView.OnScrollListener {
    public final ReceivableFragment presenter;

    public ListScrollListener(ReceivableFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list counts as at the top when the first item is visible and its top edge is not
        // above the list, or when the list shows no children.
        if (firstVisibleItem == 0 &&
                ((view.getChildCount() > 0 && view.getChildAt(0).getTop() >= 0) || view.getChildCount() <= 0)) {
            // 当前处于listview最顶部，允许表格下拉刷新
            presenter.refreshLayout.setEnabled(true);
        } else {
            // 不允许表格下拉刷新
            presenter.refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Focus is cleared on any scroll state other than idle, so the charge field loses focus as
        // soon as a touch scroll or fling begins.
        if (presenter.chargeInput.hasFocus() && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 滚动时清除输入框焦点
            presenter.chargeInput.clearFocus();
        }
    }
}
