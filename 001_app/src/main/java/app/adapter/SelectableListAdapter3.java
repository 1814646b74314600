/*
 * Array adapter that binds product category rows through ProductCategoryItemView, marking the row
 * at selectedPosition and passing each view the shared click listener and its position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductCategoryItemView;

public class SelectableListAdapter3 extends ArrayAdapter<Row> {

    public int selectedPosition = -1;
    public View.OnClickListener clickListener;
    public Table dataSet = null;

    public SelectableListAdapter3(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        boolean selected = position == selectedPosition;
        // convertView is not passed on: bind receives null, so no view is recycled from here.
        View view = ProductCategoryItemView.bind(getContext(), null, getItem(position), selected, position, clickListener);
        return view;
    }
}
