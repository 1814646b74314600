/*
 * Shows Rows through CategoryItemView3. For each row it passes the recycled view, the position, a
 * selected flag, the shared click listener and filterText. Only the row at selectedPosition is
 * marked selected, and the default of -1 marks none. The data field is not read by this adapter's
 * own code.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.CategoryItemView3;

public class ClickableRowAdapter extends ArrayAdapter<Row> {
	public Table data;
	public int selectedPosition = -1;
	public android.view.View.OnClickListener clickListener;
	public String filterText = "";

	public ClickableRowAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// selectedPosition is read at each getView call, so a change shows only after the list
		// redraws.
		boolean selected = position == selectedPosition;
		return CategoryItemView3.obtainView(getContext(), view, getItem(position), position, selected,clickListener, filterText);
	}

}
