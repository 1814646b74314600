/*
 * Draws Rows with CategoryItemView8. For each row it passes a selected flag from selectedPosition,
 * the shared click listener, filterText and the position. The data field is not read by this
 * adapter's own code.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;

public class SelectableRowAdapter2 extends ArrayAdapter<Row> {
	public Table data;
	public int selectedPosition = -1;
	public android.view.View.OnClickListener clickListener;
	public String filterText = "";

	public SelectableRowAdapter2(Context context) {	super(context, 0);}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean selected = position == selectedPosition;
		return app.ui.list.CategoryItemView8.bind(getContext(), view, getItem(position), selected,clickListener, filterText, position);
	}
}
