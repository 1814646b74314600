/*
 * ArrayAdapter of Row items drawn by ProductItemView4, which receives whether the item is at
 * selectedIndex, its position, and the shared highlight flag.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductItemView4;

public final class SelectableListAdapter2 extends ArrayAdapter {
	/**
	 * The default -1 matches no position, so no item is drawn as selected until the owner sets
	 * this.
	 */
	public int selectedIndex = -1;
	public boolean highlight = false;
	public Object payload;

	public SelectableListAdapter2(Context context, Object object) {
		super(context, 0);
		payload = object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		boolean selected = position == this.selectedIndex;
		Row dataRow = (Row)this.getItem(position);
		return ProductItemView4.bind(this.getContext(), convertView, dataRow, selected, position, this.highlight);
	}
}
