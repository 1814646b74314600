/*
 * Binds Row items as category rows, logging each getView call and passing the selection, click
 * listener and filter text to the row binder.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.CategoryItemRow;
import app.util.bind.ValueHelper;

public class LoggingArrayAdapter extends ArrayAdapter<Row> {

    public final String logTag = LoggingArrayAdapter.class.getSimpleName();
    public Table dataSet;
    public View.OnClickListener clickListener;
    public int selectedPosition = -1;
    /**
     * Empty by default and passed to the row binder on every bind.
     */
    public String filterText = "";

    public LoggingArrayAdapter(Context context) {
        super(context,0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs once per getView call, so scrolling produces one debug line for each row drawn.
        Log.d(logTag, ValueHelper.newBuilder("getView: ").append(logTag).toString());
        boolean selected = position == this.selectedPosition;
        return CategoryItemRow.bind(this.getContext(), convertView, this.getItem(position), position, selected, this.clickListener, this.filterText);
    }

}
