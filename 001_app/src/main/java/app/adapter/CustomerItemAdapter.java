/*
 * Adapts Row items to a list by passing each view to CategoryItemView10.bind, along with its
 * position, selected flag, clickListener and search keyword.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.CategoryItemView10;
import app.util2.GuidHelper;

public class CustomerItemAdapter extends ArrayAdapter<Row> {

    public Table rows;
    /**
     * The default -1 matches no position, so no row is shown as selected until a caller sets it.
     */
    public  int selectedIndex = -1;
    /**
     * Passed to every bind; it starts empty.
     */
    public String keyword = "";

    public View.OnClickListener clickListener;

    public CustomerItemAdapter(Context context) {
        super(context, 0);
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        boolean isSelected = (position == selectedIndex);
        view = CategoryItemView10.bind(getContext(), convertView, getItem(position), position, isSelected, clickListener, keyword);
        return view;
    }
}
