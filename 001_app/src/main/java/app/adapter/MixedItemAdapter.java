/*
 * Shows two kinds of row, chosen by each row's "type" field in the rows table. A type of 0 renders
 * a selectable product-name item; any other value renders a horizontal item bound with the "khmc"
 * field name.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.HorizontalItemView;
import app.ui.list.ProductNameItemView2;

public final  class MixedItemAdapter extends ArrayAdapter {
	public int selectedIndex = -1;
	public boolean showFlag= false;
	public Table rows=null;
	public Object extra;
	public MixedItemAdapter(Context context,Object value1)
	{
		super(context, 0);
		extra = value1;
	}	
	public int getViewTypeCount() {  
		return 2;  
	}
	/**
	 * rows must be set and must hold the same rows, in the same order, as the adapter's items,
	 * because the type comes from rows while the data comes from getItem. For example, a type of 5
	 * maps to view type 1.
	 */
	public int getItemViewType(int position) {
		Row dr = rows.rows.get(position);
		return dr.getInt(dr.table.getFieldIndex("type")) == 0 ? 0 : 1;
	}	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertView2=convertView;
		Row dr = rows.rows.get(position);
		int type = dr.getInt(dr.table.getFieldIndex("type")) == 0 ? 0 : 1;
		switch (type) {
		case 0:
			boolean isSelected = (position == selectedIndex);
			convertView2  = ProductNameItemView2.bind(getContext(), convertView, (Row) getItem(position), isSelected, ((Row) getItem(position)).getInt(((Row) getItem(position)).table.getFieldIndex("rowId")), showFlag);
			break;
		case 1:
			// priceMode is static, so this assignment changes it for every HorizontalItemView
			// bind, not only for this list.
			HorizontalItemView.priceMode = 2;
			convertView2 =HorizontalItemView.bind(getContext(),null, (Row) getItem(position), "khmc"
		            );
			break;
		}
		return convertView2;
	}
}
