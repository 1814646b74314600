/*
 * Draws Rows with ProductRowView and flags only the row at selectedPosition as selected. The
 * default of -1 flags none, and a change shows after the list redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductRowView;

public class VehicleAdapter extends ArrayAdapter<Row>
{
	public VehicleAdapter(Context context) {
	  super(context, 0);
	}

	public int selectedPosition = -1;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return ProductRowView.obtainView(getContext(), view, getItem(position), selected);
	}
	
}
