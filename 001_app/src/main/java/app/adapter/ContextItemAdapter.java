/*
 * Array adapter of Row items whose getView hands each item to PriceRowView.bind, together with the
 * stored context and the recycled view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PriceRowView;

public class ContextItemAdapter extends ArrayAdapter<Row> {
    public Context context;
    public ContextItemAdapter(Context context) {
        super(context,0);
        // Kept in its own field so getView can pass it to PriceRowView.
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        return PriceRowView.bind(context,convertView,getItem(position));
    }





}
