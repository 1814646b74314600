/*
 * Renders each item through CategoryHeaderView.obtainView, flagging the row at selectedPosition as
 * selected; the data argument is kept in a public field.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CategoryHeaderView;

public final class ItemCheckAdapter extends ArrayAdapter {
    /** 选中项序号（从0开始） */
    public int selectedPosition = -1;
    public Object data; // extra data field

    public ItemCheckAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be Row instances, since the untyped adapter casts them here.
        return CategoryHeaderView.obtainView(getContext(), convertView,
                (Row) getItem(position), (position == selectedPosition));
    }
}
