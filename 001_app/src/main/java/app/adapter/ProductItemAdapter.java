/*
 * Raw array adapter of Row items, each shown through DownloadItemView2.obtainView with the
 * recycled view. The data field holds the constructor's accessor argument.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.DownloadItemView2;

public final class ProductItemAdapter extends ArrayAdapter {
    public Object data;

    public ProductItemAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items must be Row objects, or the cast throws.
        return DownloadItemView2.obtainView(getContext(), convertView, (Row) getItem(position));
    }
}
