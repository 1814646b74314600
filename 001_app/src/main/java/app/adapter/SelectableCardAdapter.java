/*
 * Array adapter of Row items built by CategoryItemView6, which is told whether each position
 * equals selectedPosition. The recycled view is passed as the last argument.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CategoryItemView6;

public class SelectableCardAdapter extends ArrayAdapter<Row> {
    /**
     * -1 matches no position, so no item starts highlighted.
     */
    public int selectedPosition = -1;

    public SelectableCardAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean result = (selectedPosition == position);

        return CategoryItemView6.bind(getContext(), getItem(position), result, convertView);
    }




}
