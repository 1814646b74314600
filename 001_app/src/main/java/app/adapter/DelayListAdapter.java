/*
 * List adapter that binds each Row through BatchItemView and marks the single row whose position
 * equals selectedPosition as selected.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindListView;

import app.data.Row;
import app.ui.list.BatchItemView;

public class DelayListAdapter extends DelayBindListView.DelayBindAdapter<Row> {

    /**
     * -1 means nothing is selected, because no list position is negative.
     */
    public int selectedPosition = -1;

    public DelayListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = selectedPosition == position;
        return BatchItemView.obtainView(getContext(), convertView, getItem(position), selected);
    }
}
