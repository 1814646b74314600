/*
 * Draws salesman Rows with SalesmanItemView and flags only the row at selectedPosition as
 * selected. That field is read at draw time, so a change shows after the list redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SalesmanItemView;

public class SalesmanAdapter extends ArrayAdapter<Row>
{
	public int selectedPosition = -1;

	public SalesmanAdapter(Context context) {
	  super(context, 0);
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return SalesmanItemView.obtainView(getContext(), view, getItem(position), selected);
	}
	
}
