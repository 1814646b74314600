/*
 * Feeds Row items to a list view through AmountRow, marking as checked the single row whose index
 * equals selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.AmountRow;

public class BasicItemAdapter extends ArrayAdapter<Row> {
    public int selectedPosition;

    public BasicItemAdapter(Context context) {
        super(context, 0);
        // -1 matches no position, so no row is checked until a caller sets an index.
        selectedPosition = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean checked = (position == selectedPosition);
        return AmountRow.bind(getContext(), convertView, getItem(position), checked, position);
    }
}
