/*
 * Renders each item as a StockCheckItemView2 with its position, flagging the row at
 * selectedPosition as selected; the data argument is kept in a public field.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.StockCheckItemView2;

public final class FlagItemAdapter extends ArrayAdapter {
    public int selectedPosition;
    public Object data; // extra data field

    public FlagItemAdapter(Context context, Object data) {
        super(context, 0);
        // -1 matches no position, so no row is selected until a caller sets an index.
        selectedPosition = -1;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be Row instances, since the untyped adapter casts them here.
        return StockCheckItemView2.bind(getContext(), convertView,
                (Row) getItem(position), (position == selectedPosition), position);
    }
}
