/*
 * Column chart that turns a touch on a column into a salesman UUID for a listener. IDs are
 * appended with setSalesManID, and the selected column's first index is used directly as an index
 * into salesManIds. The IDs must therefore be added in the same order as the columns, and the
 * listener must be set before the user touches the chart.
 */
package com.ixrilor.android.control;

import android.content.Context;
import android.util.AttributeSet;

import lecho.lib.hellocharts.view.ColumnChartView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomColumnChartView extends ColumnChartView {
	public OnValueSelectListener listener;

	public List<UUID> salesManIds = new ArrayList<UUID>();

	public CustomColumnChartView(Context context) {
		super(context);
	}

	public CustomColumnChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomColumnChartView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	public void callTouchListener() {
	   	// The first index is negative when no column is selected.
	   	int selectIndex = chartRenderer.getSelectedValue().getFirstIndex();

	   	if(selectIndex>=0){
	   		// The index must lie within salesManIds, and listener must not be null, or this call
	   		// throws.
	   		listener.onValueSelected(salesManIds.get(selectIndex));
	   	}
	}
	
	/**
	 * 添加每一项对应的业务员ID
	 * @param salesManId
	 */
	public void setSalesManID(UUID salesManId){
		// Only appends: duplicates are kept, and the list is never cleared in this class.
		salesManIds.add(salesManId);
	}

	/**
	 * 监听当前显示项业务员的ID
	 * @param onValueSelectListener
	 */
	public void setOnColumnChartOnValueSelectListener(OnValueSelectListener onValueSelectListener){
		this.listener = onValueSelectListener;
	}
	
	public interface OnValueSelectListener{
		public void onValueSelected(UUID salesManId);
	}

}
