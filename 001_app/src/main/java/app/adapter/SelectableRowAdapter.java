/*
 * List adapter that draws each Row with ProductCountItemView. Each row gets whether it is at
 * selectedPosition, the shared clickListener and emptyText.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductCountItemView;

public class SelectableRowAdapter extends ArrayAdapter<Row> {
    public View.OnClickListener clickListener;
    public Table table;
    /**
     * -1 matches no position, so nothing is selected at first.
     */
    public int selectedPosition = -1;
    /**
     * Passed unchanged to every row view.
     */
    public String emptyText = "";

    public SelectableRowAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        return ProductCountItemView.bind(this.getContext(), itemView, getItem(position), position, position == selectedPosition,
                clickListener, emptyText);
    }
}
