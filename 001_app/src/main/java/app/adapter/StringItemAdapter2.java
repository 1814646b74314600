/*
 * Renders each position as a TitleRow showing the string at the same index of items.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.ui.list.TitleRow;

public class StringItemAdapter2 extends ArrayAdapter<String> {
    public String[] items; // string list

    public StringItemAdapter2(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row count comes from the ArrayAdapter's list but the text from items, so items must
        // be at least as long as that list.
        return TitleRow.create(getContext(), convertView, items[position]);
    }
}
