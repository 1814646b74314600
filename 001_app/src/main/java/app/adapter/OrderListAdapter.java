/*
 * Casts each item to Row and draws it with ProductListItemView. It passes the selected flag, the
 * position, viewMode and sessionId. The table field is not read by this adapter's own code.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;

import java.util.UUID;

public final class OrderListAdapter extends ArrayAdapter
{
	public Object tag;
	
	public UUID sessionId = GuidHelper.emptyGuid();
	public Table table = null;
	public int viewMode = 0;
	public int selectedPosition = -1;

	public OrderListAdapter(Context context, Object tag) {
	  super(context, 0);
	  this.tag = tag;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// viewMode and sessionId are read at each getView call, so changing them affects only rows
		// drawn afterward.
		boolean selected = position == selectedPosition;
		return app.ui.list.ProductListItemView.bind(getContext(), view, (Row) getItem(position), selected, position, viewMode, sessionId);
	}
	
}
