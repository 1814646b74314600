/*
 * Backs a pinned-section list whose view type comes from each row's rowType field. Type 0 is a
 * statistics quantity item, 1 a bill row, 3 an order summary, and any other value a delivery order
 * view. Only position 0 is pinned. setData either replaces the table and the adapter contents, or
 * appends rows into the current table.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixrilor.android.control.PinnedSectionListView;

import app.data.Row;
import app.data.Table;
import app.ui.list.BillRowView;
import app.ui.list.DeliveryOrderView;
import app.ui.list.OrderSummaryView;
import app.ui.list.StatisticsQuantityItem;

public class ItemActions extends ArrayAdapter<Row>implements PinnedSectionListView.PinnedSectionListAdapter {
	public Listener selectionListener;
	public int checkedPosition = -1;
	public int highlightedPosition = -1;
	public Table data = null;
	public Listener extraCallback = null;

	/**
	 * In append mode each row goes through data.addRow and the result is added to the adapter, so
	 * an earlier replace must have set data. Otherwise the table is replaced and the adapter's
	 * items are rebuilt from its rows.
	 */
	public void setData(Table addData, boolean appended) {
		if (appended) {
			for (Row row : addData.rows) {
				addAll(new Row[] {data.addRow(row)});
			}
		} else {
			data = addData;
			this.clear();//数据源
			this.addAll(data.rows);
		}
	}

	@Override
	public int getItemViewType(int position) {
		Row row = getItem(position);
		// rowType must stay within 0 to 3, because ListView uses the view type as an index into
		// its recycler pools, which are sized by getViewTypeCount.
		return row.getInt(row.table.getFieldIndex("rowType"));
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	public interface Listener {
		void onItemSelected(Row row, boolean checked);
	}
	public interface StateListener {
	}

	/** Opens the sale for a delivery order row. */
	public interface OnSubmitListener {
		void submitOrder(Row row);
	}

	public OnSubmitListener callback = null;

	public ItemActions(Context context) {
		super(context, 0);
	}
	public void replaceData(Table newData) {
		setData(newData, false);
	}
	@Override
	public boolean isItemViewTypePinned(int position) {
		// Pinning depends only on position, not on the row's type.
		return position == 0;
	}
	public void setHighlightedPosition(int position) {
		highlightedPosition = position;
	}
	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The highlighted position is what drives "checked" here. checkedPosition is passed to the
		// delivery view separately.
		boolean checked = position == highlightedPosition;
		switch (getItemViewType(position)) {
		case 0:
			return StatisticsQuantityItem.bind(getContext(), view, getItem(position));
		case 1:
			return BillRowView.bind(getContext(), view, getItem(position), selectionListener);
		case 3:
			return OrderSummaryView.bind(getContext(), view, getItem(position));
		default:
			// This branch handles type 2 and any other value that is not 0, 1 or 3. It receives
			// callback so the view can open a sale for its row.
			return DeliveryOrderView.bind(getContext(), view, getItem(position), checked, position, checkedPosition, callback);
		}
	}
}
