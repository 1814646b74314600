/*
 * RecyclerView with an optional maximum height and a scroll listener that sets
 * RecyclerAdapter.scrolling during drags and settles. When scrolling stops, it loads each visible
 * child that is a not-yet-loaded LazyItem. RecyclerAdapter lays out positions as headers, then the
 * rows of items, then footers. Header and footer views come from ExtraView entries matched by
 * viewType, while data rows use their data index as the view type. Binding hands the row, the
 * scrolling flag and whether the row equals selectedPosition to the holder's LazyItem. setItems
 * and setData replace the rows, scroll back to the top and refresh everything.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Row;
import app.data.Table;
import app.dialog.ItemClickListener;
import app.shared.core.Styleable;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView延迟绑定。 在滚动时不加载数据，停下来时才绑定数据。 使绑定对性能的影响最小化。
 */
public class DelayBindRecyclerView extends RecyclerView {
	public int maxHeight;

	public DelayBindRecyclerView(Context context) {
		this(context, null);
	}

	public DelayBindRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		// The three-argument constructor called above has already read this attribute, so this
		// read gives the same value again.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				Styleable.DelayBindRecyclerView);

		maxHeight = ta.getLayoutDimension(0, maxHeight);

		ta.recycle();
	}

	public DelayBindRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				Styleable.DelayBindRecyclerView);

		// Reads attribute index 0 as a layout dimension and keeps the current value as the
		// default. Zero or a negative special size means no height cap.
		maxHeight = ta.getLayoutDimension(0, maxHeight);

		ta.recycle();

		// The listener is set only here, and both other constructors chain to this one.
		setOnScrollListener(scrollListener);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// The parent's height spec is replaced by an at-most spec of maxHeight, so the list grows
		// with its content up to maxHeight, whatever the parent allows.
		if (maxHeight > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthSpec, heightSpec);
	}

	/** 列表项间距 */
	public void setSpacingConfig(app.adapter.decoration.SpacingConfig config) {
		// Each call adds one more decoration, so calling it twice applies the spacing twice.
		addItemDecoration(config);
	}

	public static interface LazyItem {
		public boolean isLoaded();

		public void load();

		public void bindItem(int position, Row row, boolean isScrolling);
	}

	public static interface SelectableItem extends LazyItem {
		public void setSelectedStatus(boolean status);
	}

	public OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Only RecyclerAdapter subclasses receive the scrolling flag.
			if (getAdapter() == null
					|| !(getAdapter() instanceof RecyclerAdapter))
				return;

			RecyclerAdapter delayBindAdapter = (RecyclerAdapter) getAdapter();

			switch (newState) {
			case RecyclerView.SCROLL_STATE_IDLE:
				delayBindAdapter.scrolling = false;

				// 当停止滚动时，对当前的Item进行绑定处理。如果已经加载过了，则不进行加载。
				final int length = getChildCount();
				RecyclerView rv = recyclerView;

				for (int i = 0; i < length; i++) {
					// Children that are not LazyItem, such as header or footer views, are skipped.
					if (!(rv.getChildAt(i) instanceof LazyItem)) {
						continue;
					}

					LazyItem item = (LazyItem) rv.getChildAt(i);

					if (!item.isLoaded()) {
						item.load();
					}
				}

				break;
			case RecyclerView.SCROLL_STATE_DRAGGING: // 被用户拖拽
			case RecyclerView.SCROLL_STATE_SETTLING: // 自动滚动开始
				delayBindAdapter.scrolling = true;
				break;
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		}
	};

	public static abstract class RecyclerAdapter extends
			RecyclerView.Adapter {
		public RecyclerView recyclerView;

		public interface OnItemClickListener{
			void onItemClick(RecyclerView.ViewHolder holder);
		}
		public boolean scrolling = false;
		public Table data;
		public List<Row> items = null;
		/**
		 * -1 means no selection. The value is compared with the data index after headers are
		 * subtracted.
		 */
		public int selectedPosition = -1;
		public final List<ExtraView> headers = new ArrayList<ExtraView>();
		public final List<ExtraView> footers = new ArrayList<ExtraView>();
		public OnItemClickListener itemClickListener;
		public class ExtraView {
			public int viewType;
			public View view;
		}

		public RecyclerAdapter() {
		}

		public RecyclerAdapter(Context context) {
		}

        /**
         * item is set, and a click listener attached, only when the item view implements LazyItem.
         */
        public static class DelayBindViewHolder extends RecyclerView.ViewHolder {
			public LazyItem item;
			public OnItemClickListener clickListener;

			public DelayBindViewHolder(View itemView) {
				super(itemView);

				if (itemView instanceof LazyItem) {
					item = (LazyItem) itemView;
					itemView.setOnClickListener(new ItemClickListener(this));
				}
			}

			/**
			 * Same as the constructor above, except that it also stores the listener passed in.
			 */
			public DelayBindViewHolder(View itemView, OnItemClickListener listener) {
				super(itemView);
				clickListener = listener;
				if (itemView instanceof LazyItem) {
					item = (LazyItem) itemView;
					itemView.setOnClickListener(new ItemClickListener(this));
				}
			}

			public void bind(int position, Row row, boolean isScrolling, boolean isSelected) {
				// Holders whose view is not a LazyItem are not bound.
				if (item == null)
					return;

				item.bindItem(position, row, isScrolling);

				// 已选择项
				if (item instanceof SelectableItem) {
					((SelectableItem) item).setSelectedStatus(isSelected);
				}
			}
		}

		public final int getTotalCount() {
			int count;

			if (items != null) {
				// A null items list counts as zero rows.
				count = items.size() + headers.size() + footers.size();
			} else {
				count = headers.size() + footers.size();
			}

			return count;
		}

		public final int getHeaderCount() {
			return headers.size();
		}

		public final int getDataCount() {
            if(items==null)
                return 0;
			return items.size();
		}

		@Override
		public int getItemCount() {
			int itemCount = getTotalCount();

			// 如果Items为空，则设置emptyView的显示
			if (itemCount == 0) {
				// With no headers, rows or footers, one extra position is reported when emptyView
				// has a view.
				itemCount += emptyView == null || emptyView.view == null ? 0 : 1;
			}

			return itemCount;
		}

		@Override
		public int getItemViewType(int position) {
			// The empty-view position gets type -1.
			if (getTotalCount() == 0)
				return -1;

			if (position < getHeaderCount())
				return headers.get(position).viewType;

			position -= getHeaderCount();

			// A data row's type is its data index: with 2 headers, position 5 has type 3.
			// createItemViewHolder checks header and footer types first, so a header or footer
			// type equal to a data index takes over that row.
			if (position < getDataCount())
				return position;

			position -= getDataCount();

			if (position < footers.size())
				return footers.get(position).viewType;

			// Positions past the footers also get type -1.
			return -1;
		}

        @Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The base version creates holders only for header and footer types and returns null
			// for any other type, so subclasses must handle data rows.
			return createItemViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every holder must be a DelayBindViewHolder, or this cast throws.
			bindItem((DelayBindViewHolder) holder, position);
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			// Kept so that setItems can scroll the list back to the top.
			this.recyclerView = recyclerView;
		}

		public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = null;

			for (ExtraView header : headers) {
				if (header.viewType == viewType) {
					view = header.view;
					break;
				}
			}

			if (view == null)
				for (ExtraView footer : footers) {
					if (footer.viewType == viewType) {
						view = footer.view;
						break;
					}
				}

			return view == null ? null : new DelayBindViewHolder(view);
		}

		// 绑定Item
		public void bindItem(DelayBindViewHolder holder, int position) {
			// With no rows, nothing is bound, footers included.
			if (items == null || items.size() == 0)
				return;// 如果Items为空，直接返回

			// 如果是HeaderView的position,则直接返回，不做绑定处理
			if (position < getHeaderCount()) {
				return;
			}

			position -= getHeaderCount();

            // Footer positions fall past the data count and are not bound.
            if (position < getDataCount())
                holder.bind(position, items.get(position), scrolling, position == selectedPosition);
        }

		public void setItems(List<Row> items) {
			// Stores the caller's list itself, so later changes to that list show after the next
			// notify.
			this.items = items;

			if (recyclerView != null) {
				recyclerView.scrollToPosition(0);
			}

			notifyDataSetChanged();
		}

		public void setData(Table data) {
			this.data = data;

			// data must not be null; its rows go through setItems, which scrolls back to the top
			// and refreshes.
			setItems(data.rows);
		}

		public void clearItems() {
			// Goes through setData, so the scroll reset and the full refresh also apply here.
			setData(new Table());
		}

		public Row getItem(int position) {
			// Takes a data index, without the header offset. An index out of range, or items being
			// null, throws.
			return items.get(position);
		}

		/**
		 * Counted by getItemCount only when its view is not null.
		 */
		public ExtraView emptyView = null;

	}
}
