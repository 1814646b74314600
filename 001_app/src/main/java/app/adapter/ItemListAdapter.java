/*
 * List adapter that renders each Row through UploadItemView2, passing the selection flag, the two
 * shared text values and the callback on every getView call.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.UploadItemView2;

public class ItemListAdapter extends ArrayAdapter<Row> {
	/**
	 * Defaults to -1, which matches no position, so no row is marked.
	 */
	public int selectedIndex = -1;
	public String primaryText = "";
	public String secondaryText = "";
	public Callback callback = null;

	public interface Callback {
	}

	public ItemListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean isSelected = (position == selectedIndex);
		return UploadItemView2.bind(
				getContext(),
				convertView,
				getItem(position),
				isSelected,
				primaryText,
				secondaryText,
				callback
		);
	}
}
