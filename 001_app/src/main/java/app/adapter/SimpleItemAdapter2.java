/*
 * Binds each item, cast to Row, as a SelectProductItemView with its position. selectedPosition and
 * data are stored, but getView passes neither.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SelectProductItemView;

public final class SimpleItemAdapter2 extends ArrayAdapter {
    public int selectedPosition = -1;
    public Object data; // extra data field

    public SimpleItemAdapter2(Context context, Object key) {
        super(context, 0);
        this.data = key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be Row instances, since the untyped adapter casts them here.
        return SelectProductItemView.bindView(getContext(), convertView,
                (Row) getItem(position), position);
    }
}
