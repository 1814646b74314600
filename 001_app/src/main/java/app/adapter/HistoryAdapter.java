/*
 * Shows Rows through UploadDataItemView4. For each row it passes the recycled view, the shared
 * searchBox and a flag that is true only when the position equals selectedPosition. data and
 * searchBox start as null, and data is not read by this adapter's own code.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import app.data.Row;
import app.data.Table;

public class HistoryAdapter extends ArrayAdapter<Row> {
    public HistoryAdapter(Context context) {
        super(context, 0);
    }

    public int selectedPosition = -1;
    public Table data = null;
    public EditText searchBox = null;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean selected = position == selectedPosition;
        return app.ui.list.UploadDataItemView4.getOrCreate(getContext(), view, getItem(position), searchBox, selected);
    }

}
