/*
 * Array adapter of Row items that builds each list item through CategoryItemView4. It passes the
 * row, whether its position equals selectedPosition, the shared click listener and the position
 * itself.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CategoryItemView4;

public class ClickableListAdapter extends ArrayAdapter<Row> {

    /**
     * -1 matches no position, so nothing is highlighted until a caller sets it.
     */
    public int selectedPosition=-1;
    public View.OnClickListener clickListener;
    public ClickableListAdapter(Context context)
    {
        super(context, 0);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        boolean isSelected =( position == selectedPosition);
        return  CategoryItemView4.obtainView(getContext(), convertView, getItem(position), isSelected,clickListener,position);
    }
}
