/*
 * ListView that acts as its own scroll listener. While the user drags or flings, it sets the
 * scrolling flag on a DelayBindAdapter; when scrolling stops, it clears the flag and tells each
 * visible child that is not yet loaded to load. Visible children must implement LazyLoadable, and
 * LazySelectable for setSelectedPosition. When fewer than eleven rows remain below the visible
 * ones, it calls the load-more listener.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 延迟绑定的ListView，主要应用于快速滚动时的绑定处理。
 * 
 * 说明：快速滚动时不对当前可见列表项列的数据进行刷新加载处理。
 */
public class DelayBindListView extends ListView implements AbsListView.OnScrollListener {
	public DelayBindListView(Context context) {
		this(context, null);
	}

	public DelayBindListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DelayBindListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// If another scroll listener replaces this one, both the delayed loading and the load-more
		// call stop.
		setOnScrollListener(this);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static interface LazyLoadable {
		public boolean isLoaded();

		public void load();
	}

	public static interface LazySelectable extends LazyLoadable {
		public void setSelectedStatus(boolean status);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Any other adapter type leaves the scroll events unhandled.
		if (getAdapter() != null && getAdapter() instanceof DelayBindAdapter) {
			DelayBindAdapter delayBindAdapter = (DelayBindAdapter) getAdapter();

			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				delayBindAdapter.scrolling = false;

				final int length = getChildCount();

				for (int i = 0; i < length; i++) {
					// Every visible child must implement LazyLoadable, or this cast throws.
					LazyLoadable item = (LazyLoadable) view.getChildAt(i);

					if (!item.isLoaded()) {
						item.load();
					}
				}

				break;
			case SCROLL_STATE_TOUCH_SCROLL:
			case SCROLL_STATE_FLING:
				delayBindAdapter.scrolling = true;
				break;
			}
		}
	}

	public static abstract class DelayBindAdapter<E> extends ArrayAdapter<E> {
		public boolean scrolling = false;

		public DelayBindAdapter(Context context) {
			super(context, 0);
		}
	}

	/**
	 * Takes an adapter position and changes only rows that are currently visible. Only the first
	 * child is checked for LazySelectable, yet every child is cast to it.
	 */
	public void setSelectedPosition(int position) {
		final int itemCount = getChildCount();
		if (itemCount <= 0)
			return;

		if (!(getChildAt(0) instanceof LazySelectable))
			return;

		if (getAdapter() == null)
			return;

		final int begin = getFirstVisiblePosition();
		final int end = getLastVisiblePosition();

		if (position < begin || position > end)
			return;

		// With first visible position 10 and position 13, the child at index 3 is selected.
		final int select = position - begin;// 因为从0开始计数

		for (int i = 0; i < itemCount; i++) {
			final View selectedView = getChildAt(i);
			final LazySelectable lazySelectable = (LazySelectable) selectedView;

			if (select == i) {
				// A view already in the View selected state is not set again.
				if (!selectedView.isSelected())
					lazySelectable.setSelectedStatus(true);
			} else {
				lazySelectable.setSelectedStatus(false);
			}
		}
	}

	public SuperSwipeRefreshLayout.OnPushLoadMoreListener loadMoreListener;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// With 30 items, the first visible at 15 and 6 visible, 9 remain, so a load is requested.
		// The request repeats on every scroll callback until a footer is added or the condition
		// stops holding.
		if (totalItemCount >= 20
				&& totalItemCount - (firstVisibleItem + visibleItemCount) <= 10) {// 还有10条以内数据没有渲染的情况下，加载新数据
			if (getFooterViewsCount() <= 0 && loadMoreListener != null) {
				loadMoreListener.onLoadMore();
			}
		}

	}

	/**
	 * Overload limited to DelayBindAdapter; ListView's own setAdapter is still callable with other
	 * adapters.
	 */
	public void setAdapter(DelayBindAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setOnLoadMore(SuperSwipeRefreshLayout.OnPushLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}
}
