/*
 * ArrayAdapter that draws each Row through ProductNameItemView.create, passing the recycled view
 * and whether its position equals selectedPosition; payload is only stored.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductNameItemView;

public final class SelectableItemAdapter3 extends ArrayAdapter {
    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    public int selectedPosition = -1;
    public Object payload;

    public SelectableItemAdapter3(Context context, Object payload) {
        super(context, 0);
        this.payload = payload;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSelected = (position== selectedPosition);
        // Items must be Row instances; any other item fails this cast.
        convertView = ProductNameItemView.create(this.getContext(), convertView, (Row)this.getItem(position), isSelected);
        return convertView;
    }
}
