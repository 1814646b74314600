/*
 * ScrollView that passes every vertical scroll offset to an optional slide listener and fires an
 * optional load-more callback when the last child's bottom edge lines up exactly with the bottom
 * of the visible area.
 */
package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LoadMoreScrollView extends ScrollView {

    public OnLoadMoreListener loadMoreListener;

    public LoadMoreScrollView(Context context) {
        super(context);
    }

    public LoadMoreScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public boolean isLoading = false;
    public OnSlideYListener slideListener;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        //滑动距离的监听
        if (null != slideListener)
            slideListener.onSlideY(t);
        //滑动到底部的判断
        int moreViewBottom = getChildAt(getChildCount() - 1).getBottom();
        // For example, a child ending at 2000 in a view 800 high scrolled to 1200 gives 2000 -
        // (800 + 1200) = 0, which counts as reaching the end.
        int bottom = moreViewBottom - (getHeight() + getScrollY());

        if (0 == bottom) {
            // The class only ever sets isLoading to true, so after one callback outside code must
            // set it back to false before another can fire.
            if (isLoading)
                return;
            isLoading = true;
            //滑动到底部时回调加载更多
            if (null != loadMoreListener) {
                loadMoreListener.onLoadMore();
            }
        }
    }
    //设置 加载更多(接口)
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    //滑动距离的接口
    public interface OnSlideYListener {
        void onSlideY(int slidey);
    }
    //加载更多的接口
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnSlideYListener(OnSlideYListener listener) {
        slideListener = listener;
    }

}
