/*
 * List adapter that shows the rows of a Table through UploadDataItemView3, marking the row whose
 * position equals selectedIndex.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.UploadDataItemView3;

public final class DetailListAdapter2 extends ArrayAdapter {
	public Object payload;
	/**
	 * -1 matches no position, so no row is marked until a caller sets this.
	 */
	public int selectedIndex = -1;
	public Table rowSet = null;

	public DetailListAdapter2(Context context, Object payload) {
		super(context, 0);
		this.payload = payload;
	}
	
	/**
	 * Clearing before adding keeps rows from a previously set table out of the list.
	 */
	public void setRowSet(Table rowSet) {
		this.rowSet = rowSet;
		this.clear();
		addAll(rowSet.rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean isSelected = (position == selectedIndex);
		return UploadDataItemView3.bindView(
				getContext(),
				convertView,
				(Row) getItem(position),
				isSelected
		);
	}
}
