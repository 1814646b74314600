/*
 * List adapter that hands each item, cast to Row, together with any recycled view to
 * ProductItemView3.bindProduct. The host object is only stored.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductItemView3;

/**
 * Each row is drawn by ProductItemView3 alone; table and selectedIndex are not used when
 * drawing.
 */
public final class SimpleRowAdapter extends ArrayAdapter {
    public Object host;
    public Table table;
    public int selectedIndex = -1;

    public SimpleRowAdapter(Context context, Object host) {
        super(context, 0);
        this.host = host;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The adapter's items must be Row instances, since each one is cast before binding.
        return ProductItemView3.bindProduct(
                this.getContext(),
                convertView,
                (Row) this.getItem(position));
    }
}
