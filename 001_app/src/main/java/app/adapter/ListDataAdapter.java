/*
 * Fills itself at construction with the rows from SalesQueries.getSeriesList() and draws each one
 * with ItemRowView.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.sales.query.SalesQueries;

import java.util.List;

public class ListDataAdapter extends ArrayAdapter<Row>
{
    public ListDataAdapter(Context context) {
        super(context, 0);

        // The field initializer has already set items to null by this point, so the list is loaded
        // during construction.
        if (this.items == null) {
            this.items = SalesQueries.getSeriesList().rows;
            clear();//同时还会调用notifyDataSetChanged
            addAll(this.items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = getItem(position);
        return app.ui.list.ItemRowView.bindOrCreate(getContext(), convertView, row);
    }

    /**
     * Keeps the query's row list, which was copied into the adapter during construction.
     */
    public List<Row> items = null;

}
