/*
 * Places the children in a grid of fixed-size cells and starts a new row when a row is full.
 * onMeasure measures each child with at most the cell size, then takes the height from the row
 * count. onLayout walks the children in order and centres each one in a cell whose step is the
 * cell size plus the margin. The cell-size setters call requestLayout; the margin setters do not,
 * so a margin change shows only on the next layout pass.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 自动换行的ViewGroup, 直接继承LinearLayout
 */
public class AutoLineFeedLineLayout extends LinearLayout {
	// 每个子View的宽度
	public int mCellWidth = 180;
	// 每个子View的高度
	public int mCellHeight = 180;
	// 垂直方向子View间的距离
	public int mMarginTop = 0;
	// 水平方向子View间的距离
	public int mMarginLeft = 0;

	public AutoLineFeedLineLayout(Context context) {
		super(context);
	}

	public AutoLineFeedLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLineFeedLineLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// 设置每个子View的宽度和高度
	public void setCellSize(int width, int height) {
		this.mCellWidth = width;
		this.mCellHeight = height;
		requestLayout();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final int cellWidth = mCellWidth + mMarginLeft;
		final int cellHeight = mCellHeight + mMarginTop;

		// 每行可摆放多少View
		int columnCount = (r - l) / cellWidth;
		// When the width is narrower than one cell, the quotient is 0 and this check leaves it as
		// it is. Then column >= columnCount - 1 holds for every child, so each child starts a new
		// row.
		if (columnCount < 0) {
			columnCount = 1;
		}

		// 总View数量
		final int count = getChildCount();

		int column = 0;

		int x = 0;
		int y = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// 子View的宽度，高度
			int cWidth = child.getMeasuredWidth();
			int cHeight = child.getMeasuredHeight();

			// 获取子View实际显示位置
			int cl = x + (cellWidth - cWidth) / 2;
			// Each child is centred in its cell, margin included: with mCellHeight 180, mMarginTop
			// 20 and a child 150 high, ct = y + 25.
			int ct = y + (cellHeight - cHeight) / 2;
			int cr = cl + cWidth;
			int cb = ct + cHeight;

			child.layout(cl, ct, cr, cb);

			// 更新x坐标(横坐标)值
			if (column >= columnCount - 1) {
				// The row's last column is filled. For example, with 3 columns the child after
				// column 2 starts again at x 0, one cell step lower.
				y += cellHeight;
				column = 0;
				x = 0;
			} else {
				column++;
				x += cellWidth;
			}

		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 循环获取每个子View的测量模式，及大小
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth,
				MeasureSpec.AT_MOST);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight,
				MeasureSpec.AT_MOST);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(cellWidthSpec, cellHeightSpec);
		}

		// The requested width is every cell side by side, without margins; resolveSize clamps it
		// to what the parent allows.
		int measureWidth = resolveSize(mCellWidth * count, widthMeasureSpec);
		// 每行至少一列，避免除零
		int columns = Math.max(measureWidth / (mCellWidth + mMarginLeft), 1);
		// Ceiling division: 7 children in 3 columns give (7 + 2) / 3 = 3 rows.
		int measureRow = (count + columns - 1) / columns;

		// Rows and height include mMarginTop and mMarginLeft, as onLayout does.
		int measureHeight = measureRow * (mCellHeight + mMarginTop);

		// The width is resolved again exactly as in measureWidth. The height ignores
		// heightMeasureSpec.
		setMeasuredDimension(
				resolveSize(mCellWidth * count, widthMeasureSpec),
				measureHeight);
	}

	/**
	 * Neither margin setter requests a layout, so the change takes effect only when something else
	 * triggers one.
	 */
	public void setmMarginTop(int mMarginTop) {
		this.mMarginTop = mMarginTop;
	}

	public void setmMarginLeft(int mMarginLeft) {
		this.mMarginLeft = mMarginLeft;
	}

	public void setmCellWidth(int mCellWidth) {
		this.mCellWidth = mCellWidth;
		requestLayout();
	}

	public void setmCellHeight(int mCellHeight) {
		this.mCellHeight = mCellHeight;
		requestLayout();
	}
}
