/*
 * List adapter that renders each Row through SplitAmountItemView, passing the same discount and
 * amount-change listener to every row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SplitAmountItemView;

import java.math.BigDecimal;

public class SaleRowAdapter extends ArrayAdapter<Row> {
	/**
	 * Zero until a caller assigns it; getView passes its current value to every row.
	 */
	public BigDecimal discount = BigDecimal.ZERO;
	public SplitAmountItemView.OnAmountChangedListener rowStyle;

	public SaleRowAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return SplitAmountItemView.bind(
				getContext(),
				convertView,
				getItem(position),
				discount,
				rowStyle
		);
	}
}
