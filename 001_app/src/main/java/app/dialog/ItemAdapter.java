/*
 * An array adapter over GridItem that picks a row layout from each item's badgeCount: 1 gives a
 * ProductStockItem view, and anything else, including a null item, gives a GridItemView.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.location.GridItem;
import app.ui.list.GridItemView;
import app.ui.list.ProductStockItem;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<GridItem> {
	public List<GridItem> items = null;

	public ItemAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types means getItemViewType must return only 0 or 1, so badgeCount has to stay
		// within that range.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		GridItem item = getItem(position);
		return item == null ? 0 : item.badgeCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) != 1 ? GridItemView.bindItem(getContext(), convertView,
																	  getItem(position))
				: ProductStockItem.getItemView(getContext(), convertView,
											getItem(position),
											position);
	}
}
