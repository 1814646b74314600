package com.ixrilor.android.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.dialog.HideSpinnerAnimation;
import app.dialog.RefreshRunnable;
import app.dialog.ShowSpinnerAnimation;
import app.dialog.SpinnerAnimationListener;

/**
 * 下拉刷新、上拉加载更多的容器。包住一个可滚动的子View（ListView、RecyclerView、ScrollView…），
 * 子View滚到顶部后继续下拉显示头部并在松手时刷新，滚到底部后继续上拉显示页脚并在松手时加载更多。
 * 头部和页脚可以用 setHeaderView/setFooterView 替换。
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /** 下拉刷新回调 */
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    /** 上拉加载更多回调 */
    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    /** 头部容器，动画结束时转告 animationListener */
    public static class SpinnerContainer extends RelativeLayout {
        /**
         * setRefreshing replaces this with each animation and clears it when hiding.
         */
        public Animation.AnimationListener animationListener;

        public SpinnerContainer(Context context) {
            super(context);
        }

        /**
         * The framework calls View.onAnimationStart and onAnimationEnd for this view's own
         * animation. Both are forwarded with the running Animation.
         */
        @Override
        public void onAnimationStart() {
            super.onAnimationStart();
            if (animationListener != null) {
                animationListener.onAnimationStart(getAnimation());
            }
        }

        @Override
        public void onAnimationEnd() {
            super.onAnimationEnd();
            if (animationListener != null) {
                animationListener.onAnimationEnd(getAnimation());
            }
        }
    }

    /**
     * 50 dp is the smallest header and footer height. DRAG_RATE moves the header by half the
     * finger distance.
     */
    private static final int DEFAULT_HEIGHT_DP = 50;
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_DURATION = 150;

    /**
     * Writing `refreshing` directly skips the animation, and a later setRefreshing with the same
     * value then returns early.
     */
    public boolean refreshing;
    public boolean loadingMore;
    /** 已经没有更多数据：上拉只显示页脚，不再回调加载 */
    public boolean noMoreData;
    public Animation hideAnimation;
    public SpinnerContainer spinnerContainer;

    private final RelativeLayout footerContainer;
    private final ProgressBar defaultProgress;
    private View target;
    private OnPullRefreshListener pullRefreshListener;
    private OnPushLoadMoreListener pushLoadMoreListener;
    private boolean targetScrollWithLayout = true;
    private final int touchSlop;
    private final int defaultHeight;
    private int headerHeight;
    private int footerHeight;
    private int pullOffset;
    /** 头部展开的比例（0..1），动画和松手时设定；尺寸变化后按它重新算 pullOffset */
    private float spinnerProgress;
    private int pushOffset;
    private float downY;
    private boolean pulling;
    private boolean pushing;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultHeight = (int) (DEFAULT_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

        spinnerContainer = new SpinnerContainer(context);
        defaultProgress = new ProgressBar(context);
        // The default spinner is 3/4 of the default height: 50 dp gives about 37 dp.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(defaultHeight * 3 / 4, defaultHeight * 3 / 4);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinnerContainer.addView(defaultProgress, lp);
        // Header and footer are added first, so XML children come after them. getTarget skips both
        // to find the content.
        addView(spinnerContainer);

        footerContainer = new RelativeLayout(context);
        addView(footerContainer);
        // Needed for getChildDrawingOrder to be used.
        setChildrenDrawingOrderEnabled(true);
    }

    /** 下拉过程中，头部按进度 0..1 展开 */
    public static void setAnimationProgress(SuperSwipeRefreshLayout layout, float progress) {
        layout.spinnerProgress = progress;
        layout.pullOffset = (int) (layout.headerHeight * progress);
        layout.layoutChildren();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.pullRefreshListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        this.pushLoadMoreListener = listener;
    }

    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    public void setDefaultCircleProgressColor(int color) {
        defaultProgress.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void setHeaderViewBackgroundColor(int color) {
        spinnerContainer.setBackgroundColor(color);
    }

    /**
     * A null view is ignored. Any other view replaces everything in the header, the default
     * spinner included.
     */
    public void setHeaderView(View child) {
        if (child == null) {
            return;
        }
        spinnerContainer.removeAllViews();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinnerContainer.addView(child, lp);
    }

    public void setFooterView(View child) {
        if (child == null) {
            return;
        }
        footerContainer.removeAllViews();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        footerContainer.addView(child, lp);
    }

    /** 显示或收起刷新头部（不回调 onRefresh） */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        spinnerContainer.clearAnimation();
        if (refreshing) {
            Animation show = new ShowSpinnerAnimation(this);
            show.setDuration(ANIMATION_DURATION);
            spinnerContainer.animationListener = new SpinnerAnimationListener(this);
            spinnerContainer.startAnimation(show);
        } else {
            hideAnimation = new HideSpinnerAnimation(this);
            hideAnimation.setDuration(ANIMATION_DURATION);
            spinnerContainer.animationListener = null;
            spinnerContainer.startAnimation(hideAnimation);
        }
    }

    /** 显示或收起加载更多页脚 */
    public void setLoadMore(boolean loadMore) {
        // Does not call onLoadMore. Before the first measure footerHeight is 0, but onMeasure sets
        // pushOffset again while loadingMore is true.
        loadingMore = loadMore;
        pushOffset = loadMore ? footerHeight : 0;
        requestLayout();
    }

    /** 没有更多数据了：页脚换成 footer，上拉不再加载 */
    public void showNoMoreFooter(View footer) {
        setFooterView(footer);
        noMoreData = true;
        setLoadMore(false);
    }

    public void showNoMoreData(View footer) {
        showNoMoreFooter(footer);
    }

    public void showFooter(View footer) {
        showNoMoreFooter(footer);
    }

    /** 重新开始分页：可以再次上拉加载 */
    public void resetFooter() {
        noMoreData = false;
        setLoadMore(false);
    }

    public void reset() {
        resetFooter();
    }

    public void resetState() {
        resetFooter();
    }

    public void resetLoadMore() {
        resetFooter();
    }

    /** 通知刷新监听器开始刷新 */
    public void notifyRefresh() {
        // Does nothing unless refreshing is true and a listener is set.
        if (refreshing && pullRefreshListener != null) {
            pullRefreshListener.onRefresh();
        }
    }

    /**
     * Cached on the first call: the first child that is neither header nor footer.
     */
    private View getTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != spinnerContainer && child != footerContainer) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // 头部和页脚画在内容之上
        int header = indexOfChild(spinnerContainer);
        int footer = indexOfChild(footerContainer);
        if (i == childCount - 1) {
            return header;
        }
        if (i == childCount - 2) {
            return footer;
        }
        int index = i;
        if (index >= Math.min(header, footer)) {
            index++;
        }
        if (index >= Math.max(header, footer)) {
            index++;
        }
        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured exactly to the inner area, whatever its own params say.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View child = getTarget();
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // Two passes: unbounded to get the natural height, then exact at no less than the default.
        // Example: a 30 dp footer is stretched to 50 dp.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        spinnerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        footerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        headerHeight = Math.max(defaultHeight, spinnerContainer.getMeasuredHeight());
        footerHeight = Math.max(defaultHeight, footerContainer.getMeasuredHeight());
        spinnerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        footerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
        // Heights may have just changed, so the offsets are set again. The pull offset is left
        // alone mid-drag so the finger position is kept.
        if (loadingMore) {
            pushOffset = footerHeight;
        }
        if (!pulling) {
            pullOffset = (int) (headerHeight * spinnerProgress);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View child = getTarget();
        if (child != null) {
            // The content moves down by the pull and up by the push. With targetScrollWithLayout
            // false, header and footer cover the content instead.
            int offset = targetScrollWithLayout ? pullOffset - pushOffset : 0;
            child.layout(left, top + offset, left + child.getMeasuredWidth(), top + offset + child.getMeasuredHeight());
        }
        // The header's bottom edge sits at top + pullOffset, so offset 0 keeps it just above the
        // visible area.
        spinnerContainer.layout(left, top + pullOffset - headerHeight, width - getPaddingRight(), top + pullOffset);
        int bottom = height - getPaddingBottom();
        // Offset 0 places the footer just below the bottom.
        footerContainer.layout(left, bottom - pushOffset, width - getPaddingRight(), bottom - pushOffset + footerHeight);
        // Called outside a layout pass as well, so a redraw is requested here.
        invalidate();
    }

    private boolean canChildScrollUp() {
        View child = getTarget();
        return child != null && child.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        View child = getTarget();
        return child != null && child.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                pushing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Pulling needs no refresh or load running and the content at its top. Pushing
                // also needs a load-more listener, because onTouchEvent calls it without a null
                // check.
                if (dy > touchSlop && !refreshing && !loadingMore && !canChildScrollUp()) {
                    pulling = true;
                } else if (dy < -touchSlop && !refreshing && !loadingMore && pushLoadMoreListener != null
                        && !canChildScrollDown()) {
                    pushing = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true, later events go to onTouchEvent and the content gets
        // ACTION_CANCEL.
        return pulling || pushing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claims the gesture when no child took ACTION_DOWN. After an intercept, downY
                // keeps the value set in onInterceptTouchEvent.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (pulling) {
                    // dy is measured from ACTION_DOWN, slop included. Example: headerHeight 150 px
                    // and a 400 px drag give 200, under the 300 cap and enough to enable refresh.
                    pullOffset = (int) Math.min(Math.max(dy * DRAG_RATE, 0), headerHeight * 2);
                    if (pullRefreshListener != null) {
                        pullRefreshListener.onPullDistance(pullOffset);
                        pullRefreshListener.onPullEnable(pullOffset >= headerHeight);
                    }
                    layoutChildren();
                } else if (pushing) {
                    pushOffset = (int) Math.min(Math.max(-dy * DRAG_RATE, 0), footerHeight * 2);
                    pushLoadMoreListener.onPushDistance(pushOffset);
                    pushLoadMoreListener.onPushEnable(pushOffset >= footerHeight);
                    layoutChildren();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // Only ACTION_UP past the header height starts a refresh; ACTION_CANCEL always
                    // retracts. onRefresh is not called here but by the posted RefreshRunnable
                    // after this event.
                    if (pullOffset >= headerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        refreshing = true;
                        spinnerProgress = 1;
                        pullOffset = headerHeight;
                        layoutChildren();
                        post(new RefreshRunnable(this));
                    } else {
                        spinnerProgress = 0;
                        pullOffset = 0;
                        layoutChildren();
                    }
                } else if (pushing) {
                    pushing = false;
                    // With noMoreData set, the footer retracts without calling onLoadMore.
                    if (pushOffset >= footerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP && !noMoreData) {
                        loadingMore = true;
                        pushOffset = footerHeight;
                        layoutChildren();
                        pushLoadMoreListener.onLoadMore();
                    } else {
                        pushOffset = 0;
                        layoutChildren();
                    }
                }
                return false;
            default:
                return true;
        }
    }
}
