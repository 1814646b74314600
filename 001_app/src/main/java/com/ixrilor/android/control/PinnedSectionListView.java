package com.ixrilor.android.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题固定在顶部的列表：适配器用 isItemViewTypePinned 说明哪种行是分组标题，
 * 滚动时当前分组的标题停在列表顶端，下一个标题到来时把它顶上去。
 */
public class PinnedSectionListView extends ListView {

    /** 列表适配器：哪种行类型是要固定的分组标题 */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;
    /**
     * The caller's listener is kept apart. The view's own scrollListener stays registered so
     * updatePinnedView runs on every scroll.
     */
    private OnScrollListener userScrollListener;
    /** Shadow drawn under the pinned header; null = none. */
    private GradientDrawable shadowDrawable;
    private int shadowHeight;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls super on purpose: the override below only stores the caller's listener.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Replaces only the caller's listener. Internal tracking continues, and null just stops
        // forwarding.
        userScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The cached header view came from the old adapter.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // New data can change the header's content or where it sits. Clearing only the view forces
        // it to be rebuilt on the next scroll.
        pinnedView = null;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisible, int visibleCount) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || visibleCount == 0 || firstVisible >= adapter.getCount()) {
            pinnedView = null;
            return;
        }
        int section = -1;
        // Walks back from the first visible row to the header that owns it. The cost grows with
        // the distance to that header.
        for (int i = firstVisible; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        if (section < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // 第一个可见行本身就是标题且贴着顶端时不需要另外画
        View first = getChildAt(0);
        // When the first visible row is itself a header and starts at or below the top padding,
        // the list's own row already shows it.
        if (section == firstVisible && first != null && first.getTop() >= getPaddingTop()) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // Built with a null convertView, so this header lives outside the list's recycling.
            // Its width is the list's content width and its height is unbounded.
            View view = adapter.getView(section, null, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            // Laid out at 0,0. dispatchDraw moves it to the right place with the canvas.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }
        // 下一个标题把固定标题往上顶
        pinnedOffset = 0;
        for (int i = 1; i < visibleCount; i++) {
            int position = firstVisible + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                View next = getChildAt(i);
                if (next != null) {
                    int bottom = getPaddingTop() + pinnedView.getHeight();
                    if (next.getTop() < bottom) {
                        pinnedOffset = next.getTop() - bottom;
                    }
                }
                break;
            }
        }
    }

    /** Shows or hides a shadow under the pinned section header. */
    public void setShadowVisible(boolean visible) {
        if (visible) {
            if (shadowDrawable == null) {
                shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xffa0a0a0, 0x50a0a0a0, 0x00a0a0a0});
                // 8 dp tall.
                shadowHeight = (int) (8 * getResources().getDisplayMetrics().density);
            }
        } else {
            shadowDrawable = null;
            shadowHeight = 0;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            // Drawn after super, so the pinned header sits over the rows. The clip stops it
            // drawing outside its own bounds.
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
            if (shadowDrawable != null) {
                // The shadow follows the header's bottom edge, including while it is being pushed
                // up.
                int top = getPaddingTop() + pinnedOffset + pinnedView.getHeight();
                shadowDrawable.setBounds(getPaddingLeft(), top, getPaddingLeft() + pinnedView.getWidth(), top + shadowHeight);
                shadowDrawable.draw(canvas);
            }
        }
    }
}
