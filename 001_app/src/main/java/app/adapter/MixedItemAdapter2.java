/*
 * Shows a list that mixes two row layouts, chosen by each row's "type" field. Type 0 gives a
 * CustomerRowView with a check mark and the row's "rowId"; any other value gives a
 * HorizontalItemView keyed on "khmc". The type is read from dataSet, but the bound item comes from
 * the ArrayAdapter's own list, so both must hold the same rows in the same order.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Table;
import app.data.Row;
import app.ui.list.CustomerRowView;
import app.ui.list.HorizontalItemView;

public final class MixedItemAdapter2 extends ArrayAdapter {
    public int selectedPosition;
    /**
     * Starts null and must be set before the list draws, since both getItemViewType and getView
     * index into it.
     */
    public Table dataSet = null;
    public Object data; // extra data field

    public MixedItemAdapter2(Context context, Object data) {
        super(context, 0);
        selectedPosition = -1;
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        Row row = dataSet.rows.get(position);
        // Example: type 0 maps to view type 0, and type 2 or -1 maps to 1.
        return row.getInt(row.table.getFieldIndex("type")) == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = dataSet.rows.get(position);
        int type = row.getInt(row.table.getFieldIndex("type"));
        int viewType = (type == 0) ? 0 : 1;
        View view = convertView;

        switch (viewType) {
            case 0:
                boolean checked = (position == selectedPosition);
                Row item = (Row) getItem(position);
                Row idItem = (Row) getItem(position);
                view = CustomerRowView.bind(getContext(), convertView, item, checked, idItem.getInt(idItem.table.getFieldIndex("rowId")));
                break;
            case 1:
                // priceMode is static, so this setting applies to HorizontalItemView class-wide,
                // not only to this list.
                HorizontalItemView.priceMode = 1;
                view = HorizontalItemView.bind(getContext(), null, (Row) getItem(position), "khmc");
                break;
        }
        return view;
    }
}
