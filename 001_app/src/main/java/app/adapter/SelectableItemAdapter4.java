/*
 * Binds Row items as SalesItemView rows. Each row receives its position, the stockCheckEnabled and
 * flag switches and the onItemClick change listener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Table;
import app.data.Row;
import app.ui.list.SalesItemView;

public class SelectableItemAdapter4 extends ArrayAdapter<Row> {
    public boolean flag = false;
    public boolean stockCheckEnabled = false;
    /**
     * getView does not read this field; the rows shown come from the ArrayAdapter's own list.
     */
    public Table table = null;
    /**
     * Passed to every row and may be null; a new value reaches a row only on its next getView.
     */
    public SalesItemView.DataChangeListener onItemClick = null;

    public SelectableItemAdapter4(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // stockCheckEnabled and flag are single flags applied to every row alike, not per position.
        return SalesItemView.create(getContext(), convertView, getItem(position),
                position, stockCheckEnabled, flag, onItemClick);
    }
}
