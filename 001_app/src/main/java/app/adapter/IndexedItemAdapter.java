/*
 * Raw array adapter of Row items rendered by StockDetailItemView, which receives the item's
 * position and whether it equals selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.StockDetailItemView;

public final class IndexedItemAdapter extends ArrayAdapter {
    public Object data;
    /**
     * -1 matches no position, so no item starts highlighted.
     */
    public  int selectedPosition =-1;
    public IndexedItemAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = position == selectedPosition;

        // Items must be Row objects, or the cast throws.
        return StockDetailItemView.bind(getContext(),convertView,(Row) getItem(position),selected,position);
    }
}
