/*
 * ArrayAdapter of strings drawn by HighlightTextItemView, where the item at selectedPosition is
 * marked and the default of -1 marks none.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.ui.list.HighlightTextItemView;

public class StringItemAdapter extends ArrayAdapter<String> {

    public int selectedPosition = -1;

    public StringItemAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSelected = (position== selectedPosition);
        return HighlightTextItemView.bind(getContext(), convertView, getItem(position), isSelected);
    }

}
