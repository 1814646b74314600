package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.AccountSummaryRow;
import app.ui.list.HorizontalItemView;

/**
 * TYPE 0 rows use AccountSummaryRow; every other TYPE uses HorizontalItemView. Rows are read from
 * table.rows by position, so table must match the adapter's item order.
 */
public final class TypedRowAdapter2 extends ArrayAdapter
{
	public Object tag;

	public int selectedPosition = -1;
	public Table table = null;
	public TypedRowAdapter2(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	@Override
	public int getItemViewType(int position) {
		// Reads table.rows, so table must be set before the list draws.
		Row row = table.rows.get(position);
		return row.getInt(row.table.getFieldIndex("TYPE")) == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Row row = table.rows.get(position);
		switch (row.getInt(row.table.getFieldIndex("TYPE")) == 0 ? 0 : 1) {
			case 0:
				boolean checked = position == selectedPosition;
				return AccountSummaryRow.bind(getContext(), view, (Row) getItem(position),checked);
			case 1:
				// priceMode is a shared static that OrderListAdapter2 sets to 0, so it is set
				// again on every bind.
				HorizontalItemView.priceMode = 2;
				return HorizontalItemView.bind(getContext(), view, (Row) getItem(position), "KHMC");

		}
		return view;
	}
	
}
