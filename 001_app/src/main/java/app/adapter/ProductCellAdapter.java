/*
 * ArrayAdapter of Row items whose views come from PpmcItemView.obtainView, which also receives the
 * row position; the constructor's object is kept in payload and is not read here.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PpmcItemView;

public final class ProductCellAdapter
        extends ArrayAdapter {
	public Object payload;
	public ProductCellAdapter(Context context, Object object) {
		super(context, 0);
		payload = object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Row dataRow = (Row)this.getItem(position);
		return PpmcItemView.obtainView(this.getContext(), convertView, dataRow, position);
	}
}
