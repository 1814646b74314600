/*
 * Casts each item to Row and draws it with PromotionListItemView. Only the position equal to
 * selectedPosition is flagged selected, and -1 selects none. An item that is not a Row throws a
 * ClassCastException when it is drawn.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;

public final class MessageAdapter extends ArrayAdapter
{
	public Object tag;
	public int selectedPosition = -1;

	public MessageAdapter(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return app.ui.list.PromotionListItemView.obtainView(getContext(), view, (Row)getItem(position), selected);
	}
	
}
