/*
 * ArrayAdapter that draws each item through ReturnItemView.bind, passing the recycled view and the
 * item's position; payload and selectedPosition are stored but getView reads neither.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ReturnItemView;

public final class IndexedItemAdapter2 extends ArrayAdapter {
    public int selectedPosition = -1;
    public Object payload;

    public IndexedItemAdapter2(Context context, Object payload) {
        super(context, 0);
        this.payload = payload;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be Row instances; any other item fails this cast with a ClassCastException.
        convertView = ReturnItemView.bind(this.getContext(), convertView, (Row)this.getItem(position), position);
        return convertView;
    }
}
