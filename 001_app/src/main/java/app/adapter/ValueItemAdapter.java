/*
 * An ArrayAdapter whose items are cast to Row and drawn by CustomerItemView, with a checked flag
 * and the row's position. The initial selectedPosition of -1 matches no row. The extra value is
 * only stored.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CustomerItemView;

public final class ValueItemAdapter extends ArrayAdapter
{
    public int selectedPosition = -1;
    public Object extra;

    public ValueItemAdapter(Context context, Object extra)
    {
        super(context, 0);

        this.extra = extra;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isChecked = position == selectedPosition;

        return CustomerItemView.bind(getContext(), convertView, (Row) getItem(position), isChecked, position);
    }
}
