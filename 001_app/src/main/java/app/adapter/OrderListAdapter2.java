/*
 * Draws Rows in two layouts chosen from the TYPE field. Type 0 uses OrderItemView with a checked
 * flag, and any other type uses HorizontalItemView keyed on "KHMC".
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.HorizontalItemView;
import app.ui.list.OrderItemView;

public final class OrderListAdapter2 extends ArrayAdapter
{
	public Object tag;

	public int selectedPosition = -1;
	public Table table = null;


	public OrderListAdapter2(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	@Override
	public int getItemViewType(int position) {
		Row row = (Row)getItem(position);
		// A null row or a TYPE of 0 gives view type 0, and any other TYPE, such as 5, gives view
		// type 1.
		return (row == null || row.getInt(row.table.getFieldIndex("TYPE")) == 0) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case 0:
				boolean checked = position == selectedPosition;
				return OrderItemView.bind(getContext(), view, (Row) getItem(position),checked);
			case 1:
				// priceMode is a static shared by all HorizontalItemView binds, and
				// TypedRowAdapter2 sets it to 2, so it is reset before each bind here.
				HorizontalItemView.priceMode = 0;
				return HorizontalItemView.bind(getContext(), view, (Row) getItem(position), "KHMC");

		}
		// This line is not reached, because getItemViewType returns only 0 or 1.
		return view;
	}
	
}
