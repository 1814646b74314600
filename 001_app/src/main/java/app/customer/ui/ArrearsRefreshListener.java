/*
 * Relays pull gestures from a SuperSwipeRefreshLayout to the status text, arrow and progress bar
 * held by a CustomerDetailFragment. On release it reloads by calling setCustomerId again with that
 * fragment's current customerId.
 */
package app.customer.ui;

import android.view.View;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

/**
 * 下拉刷新事件监听
 */
public class ArrearsRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final CustomerDetailFragment owner;

    public ArrearsRefreshListener(CustomerDetailFragment detailFragment) {
        this.owner = detailFragment;
    }

    @Override
    public void onPullEnable(boolean canReload) {
        // Past the release threshold the text reads 松开刷新 and the arrow turns 180 degrees;
        // otherwise it reads 下拉刷新 with the arrow at 0.
        owner.statusView.setText(canReload ? "松开刷新" : "下拉刷新");
        owner.arrowView.setVisibility(View.VISIBLE);
        owner.arrowView.setRotation(canReload ? 180 : 0);
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    public void onRefresh() {
        owner.statusView.setText("正在刷新");
        owner.arrowView.setVisibility(View.GONE);
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.setCustomerId(owner.customerId);
    }
}
