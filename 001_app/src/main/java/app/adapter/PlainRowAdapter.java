/*
 * Casts each item to Row and draws it with PromotionItemView9. Only the position equal to
 * selectedPosition is flagged selected, and -1 flags none. tag is only stored.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView9;

public final class PlainRowAdapter extends ArrayAdapter
{
	public Object tag;
	public int selectedPosition = -1;

	public PlainRowAdapter(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return PromotionItemView9.bind(getContext(), view, (Row) getItem(position), selected);
	}
	
}
