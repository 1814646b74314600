/*
 * Draws each Row as an item card and lets the card binder reuse or create the view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ItemCardView;

public class SimpleListAdapter extends ArrayAdapter<Row> {

    public SimpleListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return ItemCardView.bind(this.getContext(), convertView, this.getItem(position));
    }
}
