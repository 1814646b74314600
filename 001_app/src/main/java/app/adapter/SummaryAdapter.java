/*
 * Casts each item to Row and draws it with SaleLineView. It passes a selected flag from
 * selectedPosition, along with the raw position and highlightedPosition. Both fields default to
 * -1, which matches no row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;

public final class SummaryAdapter extends ArrayAdapter
{
	public Object tag;

	public SummaryAdapter(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	public int selectedPosition = -1;
	public int highlightedPosition = -1;
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return app.ui.list.SaleLineView.bind(getContext(), view, (Row)getItem(position), selected, position, highlightedPosition);
	}
	
}
