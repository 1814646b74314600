/*
 * Array adapter whose items are bound by SelectProductItemView2, with a free tag object kept for
 * callers to tell adapters apart.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.ui.list.SelectProductItemView2;
import f.o.a.printer.discovery.ListItem;

public final class ObjectArrayAdapter extends ArrayAdapter {
    public Object tag;

    public ObjectArrayAdapter(Context context, Object tag) {
        super(context, 0);
        this.tag = tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item must be a ListItem; any other object added to the adapter makes this cast
        // throw ClassCastException.
        View view = SelectProductItemView2.bind(getContext(), convertView,
                (ListItem) getItem(position));
        return view;
    }
}
