/*
 * Raw array adapter of Row items built by SelectableProductItem.obtain, with a flag saying whether
 * each position equals selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.SelectableProductItem;

public final class StockItemAdapter extends ArrayAdapter {
    public Object data;
    /**
     * -1 matches no position, so no item starts selected.
     */
    public int selectedPosition = -1;
    public Table group = null;
    public StockItemAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = position == selectedPosition;
        // null is passed in place of convertView, so SelectableProductItem gets no recycled view
        // to reuse; items must be Row objects, or the cast throws.
        return  SelectableProductItem.obtain(getContext(), null, (Row) getItem(position), selected
        );
    }
}
