/*
 * Slides a SearchFragment view away or back as a list is scrolled at its end. onScroll acts only
 * while the last item is visible. If the first visible index has grown since that state was last
 * seen, it animates scrollTarget down by 500 over 200 ms and cancels any running show. If the
 * index has shrunk, it returns the target to baseTranslationY over 300 ms and cancels any running
 * hide. A running animation in the same direction is left alone.
 */
package app.customer.ui;

import android.animation.ObjectAnimator;
import android.widget.AbsListView;

public class ScrollAnimationListener implements AbsListView.OnScrollListener {
    /**
     * First visible index recorded the last time the list end was visible; it starts at 0.
     */
    public int lastFirstItem;
    public final SearchFragment owner;
    public ScrollAnimationListener(SearchFragment fragment) {
        this.owner = fragment;
        this.lastFirstItem = 0;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 20 items, 8 visible and first index 12 gives 8 + 12 = 20, so the end is visible
        // and the check passes.
        if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
            // fling向上到底
            if (firstVisibleItem > lastFirstItem) {// fling向上
                SearchFragment fragment = owner;
                if (fragment.showAnimator != null && fragment.showAnimator.isRunning()) {
                    fragment.showAnimator.cancel();
                }
                if (fragment.hideAnimator != null && fragment.hideAnimator.isRunning()) {
                    // 正在执行hideAnimation动画，不做任何处理
                } else {
                    new ObjectAnimator();
                    // Target is baseTranslationY + 500; with a base of 0 the view ends at
                    // translationY 500, below its resting place.
                    fragment.hideAnimator = ObjectAnimator.ofFloat(fragment.scrollTarget, "translationY", new float[]{fragment.baseTranslationY + 500.0F});
                    fragment.hideAnimator.setDuration(200);
                    fragment.hideAnimator.start();
                }
            }
            if (firstVisibleItem < lastFirstItem) {// fling向下

                SearchFragment fragment = owner;
                if (fragment.hideAnimator != null && fragment.hideAnimator.isRunning()) { // 正在执行hideAnimator动画
                    fragment.hideAnimator.cancel();
                }
                if (fragment.showAnimator != null && fragment.showAnimator.isRunning()) {
                    // 正在执行showAnimator动画 不做任何处理
                } else {
                    new ObjectAnimator();
                    fragment.showAnimator = ObjectAnimator.ofFloat(fragment.scrollTarget, "translationY", new float[]{fragment.baseTranslationY});
                    fragment.showAnimator.setDuration(300);
                    fragment.showAnimator.start();
                }
            }
            // Updated only while the end is visible, so the next comparison uses the index from
            // the last end-of-list scroll.
            lastFirstItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
