/*
 * Renders each item through PromotionItemView4.create, flagging the row at selectedPosition as
 * selected; the data argument is kept in a public field.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView4;

public final class RadioItemAdapter extends ArrayAdapter {
    public int selectedPosition = -1;
    public Object data; // extra data field

    public RadioItemAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be Row instances, since the untyped adapter casts them here.
        return PromotionItemView4.create(getContext(), convertView,
                (Row) getItem(position), (position == selectedPosition));
    }
}
