/*
 * Shows two kinds of row, chosen by each row's "type" field in the rows table. A type of 0 renders
 * a product selection item, and any other value renders a produce-date view; each binder is given
 * the recycled view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProduceDateView;
import app.ui.list.ProductSelectItemView3;

public final class TypedItemAdapter extends ArrayAdapter {
    public Table rows = null;
    public Object data;

    public TypedItemAdapter(Context context, Object data1) {
        super(context, 0);
        this.data = data1;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * rows must be set and must hold the same rows, in the same order, as the adapter's items,
     * because the type comes from rows while the data comes from getItem. For example, a type of 7
     * maps to view type 1.
     */
    public int getItemViewType(int position) {
        Row dr = rows.rows.get(position);
        return dr.getInt(dr.table.getFieldIndex("type")) == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView2 = convertView;
        Row dr = rows.rows.get(position);
        int type = dr.getInt(dr.table.getFieldIndex("type")) == 0 ? 0 : 1;
        switch (type) {
            case 0:
                convertView2 = ProductSelectItemView3.createProductItem(getContext(), convertView, (Row) getItem(position)
                );
                break;
            case 1:
                convertView2 = ProduceDateView.bindView(getContext(), convertView, (Row) getItem(position)
                );
                break;
        }
        return convertView2;
    }
}
