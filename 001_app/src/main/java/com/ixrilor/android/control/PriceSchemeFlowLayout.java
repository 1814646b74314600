/*
 * Lays out adapter-built child views in rows that wrap when the next child would exceed the width.
 * setAdapter turns every adapter position into a child and sends its clicks to the registered item
 * listener with that position. onMeasure sizes each child to a third of the available width and
 * sums row heights to size the container. onLayout then regroups the measured children into rows
 * and rowHeights and places them left to right, top to bottom, so it relies on measurement having
 * run first.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PriceSchemeFlowLayout extends ViewGroup {


    public PriceSchemeFlowLayout(Context context) {
        super(context);
    }

    public PriceSchemeFlowLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PriceSchemeFlowLayout(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    /**
     * Rebuilt on each layout pass: the children grouped per row, and the tallest measured height
     * of each row at the same index.
     */
    public List<List<View>> rows = new ArrayList<List<View>>();
    public List<Integer> rowHeights = new ArrayList<Integer>();
    public ListAdapter adapter;
    public OnPriceSchemeItemClickListener itemClickListener;

    /**
     * The adapter must be non-null since its count is read at once. All existing children are
     * removed and each position gets a fresh view, as no convert view is passed to getView.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            final View view = this.adapter.getView(i, null, this);
            final int position = i;
            // The listener field is read when the click happens, so a listener set after the
            // adapter still receives clicks; position is the adapter index captured for this view.
            view.setOnClickListener(v -> {
                if (PriceSchemeFlowLayout.this.itemClickListener != null) {
                    PriceSchemeFlowLayout.this.itemClickListener.onItemClick(view, position);
                }
            });
            this.addView(view);
        }
    }

    public ListAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        rows.clear();
        rowHeights.clear();
        int width = getWidth();
        int height = 0;
        int lineWidth = 0;
        List<View> views = new ArrayList<>();
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();
            // Wraps when this child would push the row past the view's width: the finished row and
            // its height are stored and this child starts the next row.
            if (cWidth + lineWidth > width) {
                rowHeights.add(height);
                rows.add(views);
                lineWidth = 0;
                height = cHeight;
                views = new ArrayList<>();
            }
            lineWidth += cWidth;
            height = Math.max(height, cHeight);
            views.add(child);
        }
        //处理最后一行
        rowHeights.add(height);
        rows.add(views);
        int left = 0;
        int top = 0;
        int rowCount = rows.size();
        // Rows are stacked from the top: each row's children start at x 0, and the next row begins
        // below the tallest child of this one.
        for (int i = 0; i < rowCount; i++) {
            views = rows.get(i);
            int lineHeight = rowHeights.get(i);
            for (int j = 0; j < views.size(); j++) {
                View child = views.get(j);
                if (child.getVisibility() != View.GONE) {
                    child.layout(left, top, left + child.getMeasuredWidth(),
                            top + child.getMeasuredHeight());
                    left += child.getMeasuredWidth();
                }
            }
            left = 0;
            top += lineHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        //子控件宽度为容器规格宽度的三分之一
        int maxChildWidth = sizeWidth / 3;
        int height = 0;
        int width = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        //获得孩子的数量
        int cCount = getChildCount();
        //循环测量每个孩子的大小
        for (int i = 0; i < cCount; i++) {
            // Every child is measured exactly to a third of the spec width, with the parent's
            // height spec passed through unchanged. For a width of 900 each child is 300 wide, so
            // running widths of 300, 600 and 900 stay in one row, because only exceeding the width
            // wraps. The fourth child, at 1200, wraps.
            View child = getChildAt(i);
            //测量子控件
            child.measure(MeasureSpec.makeMeasureSpec(maxChildWidth,
                            MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            //得到孩子的宽高
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();
            //将width大小设置为宽度和线宽较大的值，height的高度设置为所有行最高的高度的和
            if (lineWidth + cWidth > sizeWidth) {//如果超出容器宽度则换行
                // 宽度,取最大的宽
                width = Math.max(width, lineWidth);
                //行宽设置为当前子宽（当前行的子的宽度）
                lineWidth = cWidth;
                //累加高度
                height += lineHeight;
                //这一行的行高为当前的值
                lineHeight = cHeight;
            } else {
                //轮询完当前的高度，设置行高
                lineWidth += cWidth;
                lineHeight = Math.max(lineHeight, cHeight);
            }
            // The last child closes its row here, since no later child triggers the wrap that adds
            // the row height; with no children the loop never runs and both sizes stay 0.
            if (i == cCount - 1) {
                // 如果为最后一个控件，得到的最大宽度
                width = Math.max(width, lineWidth);
                // 高度
                height += lineHeight;
            }
        }
        // An EXACTLY spec keeps the given size; any other mode reports the widest row and the
        // summed row heights.
        setMeasuredDimension(
                modeWidth == MeasureSpec.EXACTLY ? sizeWidth : width,
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height);

    }

    /**
     * May be set before or after setAdapter; a null listener stops click callbacks.
     */
    public void setOnPriceSchemeItemClickListener(OnPriceSchemeItemClickListener l) {
        this.itemClickListener = l;
    }

    public interface OnPriceSchemeItemClickListener {
        void onItemClick(View view, int position);
    }
}
