package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;

/**
 * Only the row at selectedIndex is flagged as selected. The default of -1 leaves every row
 * unselected.
 */
public final class ProductAdapter2 extends ArrayAdapter
{
	public Object tag;

	public ProductAdapter2(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	public int selectedIndex = -1;
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedIndex;
		return app.ui.list.CategoryItemView7.bindView(getContext(), view, (Row)getItem(position), selected);
	}
	
}
