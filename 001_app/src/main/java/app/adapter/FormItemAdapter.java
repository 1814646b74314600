/*
 * Renders each item as a CustomerRowView2 with its position, marking the row at selectedPosition
 * as checked; the data argument is kept in a public field.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CustomerRowView2;

public final class FormItemAdapter extends ArrayAdapter {
    public int selectedPosition;
    public Object data; // extra data field

    public FormItemAdapter(Context context, Object data) {
        super(context, 0);
        // -1 matches no position, so no row is checked until a caller sets an index.
        selectedPosition = -1;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean checked = (position == selectedPosition);
        // Items must be Row instances, since the untyped adapter casts them here.
        return CustomerRowView2.bind(getContext(), convertView, (Row) getItem(position), checked, position);
    }
}
