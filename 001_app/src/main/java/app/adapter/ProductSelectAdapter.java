/*
 * ArrayAdapter of Rows for a selection list. setData replaces the items with a Table's rows.
 * getView renders each row through CategoryRowView, flagging the one at selectedPosition and
 * passing the shared click listener and hint.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.CategoryRowView;

public class ProductSelectAdapter extends ArrayAdapter<Row> {

    /**
     * -1 means no row is flagged, since no position equals it.
     */
    public int selectedPosition = -1;
    public Table data;
    public String hint="";
    public View.OnClickListener clickListener;

    /**
     * Clearing first makes repeated calls replace the rows instead of appending them; the table is
     * also kept in data.
     */
    public void setData(Table table) {
        data=table;
        clear();
        addAll(table.getRows());
    }

    public ProductSelectAdapter(Context context) {
        super(context, 0);
    }

    /** The object that created the adapter, kept with it. */
    public Object tag;

    public ProductSelectAdapter(Context context, Object tag) {
        this(context);
        this.tag = tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSelected = (position== selectedPosition);
        return CategoryRowView.bind(getContext(), convertView, getItem(position), position, isSelected, clickListener, hint);
    }

}
