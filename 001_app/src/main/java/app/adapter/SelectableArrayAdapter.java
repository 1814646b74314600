/*
 * Draws each row as a sale detail item, passing the binder whether it is the selected row and its
 * position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.SaleDetailItemView2;

public final class SelectableArrayAdapter extends ArrayAdapter {
    public Table header = null;
    public Object data;
    /**
     * -1 matches no position, so nothing is selected at first.
     */
    public int selectedPosition = -1;

    public SelectableArrayAdapter(Context context, Object data) {
        super(context, 0);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = (position == this.selectedPosition);
        return SaleDetailItemView2.bind(this.getContext(), convertView, (Row)this.getItem(position), selected, position);
    }
}
