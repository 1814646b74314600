package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

public class SwipeRefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    public final StockOutChildFragment owner;

    public SwipeRefreshListener(StockOutChildFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadProgress(int distance) {
    	
    }

    @Override
    public void onLoadEnabled(boolean enabled) {
    	
    }

    @Override
    public void onLoadMore() {
        owner.loadMore(owner.footerView);
    }
}
