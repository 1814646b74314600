/*
 * Raw array adapter of Row items shown through ProductSelectItemView. replaceItems swaps the whole
 * contents for the rows of a Table.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductSelectItemView;

public final class ReplaceableListAdapter extends ArrayAdapter {
    public Object data;
    public int selectedPosition = -1;

    public ReplaceableListAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    /**
     * Clears first so old items are dropped, then appends every row of group in its existing
     * order. group must be non-null.
     */
    public void replaceItems(Table group) {
        clear();
        addAll(group.rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items must be Row objects, or the cast throws.
        return ProductSelectItemView.obtainView(getContext(), convertView, (Row) getItem(position));
    }
}
