/*
 * ArrayAdapter that mixes four row layouts: getItemViewType classifies each position and getView
 * dispatches to the matching item view. Classification reads saleData.rows while getView reads the
 * adapter's own items, so both must hold the same rows in the same order. Types 2 and 3 also pass
 * the preceding row from saleData to their views.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.CustomerInfoItem;
import app.ui.list.TravelTimeItemView;
import app.ui.list.TripRowView;
import app.ui.list.VisitItemView;
import app.util2.DateUtils;

import java.util.Date;

public final class SaleDetailAdapter extends ArrayAdapter {
	public Date date = DateUtils.now();
	public Table saleData = null;
	public Object payload;

	public SaleDetailAdapter(Context context, Object object) {
		super(context, 0);
		payload = object;
	}

	@Override
	public int getViewTypeCount() {
		// Has to equal the number of distinct values getItemViewType returns, which are 0 through
		// 3.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		// An SFTD row is type 3 except at position 0, where getView would read row -1.
		if (position > 0 && this.saleData.rows.get(position).getBoolean("SFTD")) {
			type = 3;
		} else if (position == 0) {
			type = 0;
		} else {
			Row rov1 = this.saleData.rows.get(position);
			// Example: an LX of 0 or 1 gives type 1 (CustomerInfoItem), an LX of 2 or more gives
			// type 2 (TripRowView).
			if (rov1.getInt(rov1.table.getFieldIndex("LX")) < 2) {
				type = 1;
			} else {
				type = 2;
			}
		}

		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		int viewType = this.getItemViewType(position);
		Row row;
		switch(viewType) {
			case 1:
				row = (Row)this.getItem(position);
				return CustomerInfoItem.bind(this.getContext(), convertView, row);
			case 2:
				row = (Row)this.getItem(position);
				Row preRow = this.saleData.getRow(position - 1);
				return TripRowView.bind(this.getContext(), convertView, row, preRow);
			case 3:
				row = (Row)this.getItem(position);
				preRow = this.saleData.getRow(position - 1);
				return TravelTimeItemView.bind(this.getContext(), convertView, row, preRow);
			default:
				// Type 0, only used for position 0, also receives the whole saleData table and the
				// adapter's date.
				return VisitItemView.bind(this.getContext(), convertView, this.saleData, this.date, (Row)this.getItem(position));
		}
	}
}
