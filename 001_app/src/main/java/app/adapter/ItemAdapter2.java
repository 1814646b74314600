/*
 * An ArrayAdapter of Row items whose views come from ProductPriceRow. That view receives
 * selectedPosition itself rather than a checked flag computed from the row's position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductPriceRow;

public class ItemAdapter2 extends ArrayAdapter<Row> {

    public int selectedPosition = -1;

    public ItemAdapter2(Context context) {
        super(context,0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return ProductPriceRow.bind(getContext(), convertView, getItem(position), selectedPosition);
    }

}
