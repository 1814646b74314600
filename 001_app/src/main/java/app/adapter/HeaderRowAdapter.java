/*
 * Shows rows in a ListView, drawing the first position as a product price item and every later
 * position as an upload data item.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductPriceItemView2;
import app.ui.list.UploadDataItem;

public final class HeaderRowAdapter extends ArrayAdapter {
    public Object data;

    public HeaderRowAdapter(Context context, Object data) {
        // Resource id 0 is passed because getView builds each row through the item binder classes,
        // not from a layout resource.
        super(context, 0);
        this.data = data;
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types keeps separate recycle pools, so the convertView given to each
        // binder was made by that same binder.
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                convertView = ProductPriceItemView2.bind(getContext(), convertView, (Row) getItem(position));
                break;
            case 1:
                convertView = UploadDataItem.bind(getContext(), convertView, (Row) getItem(position));
                break;
        }
        return convertView;
    }
}
