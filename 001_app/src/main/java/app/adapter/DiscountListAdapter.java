/*
 * ArrayAdapter of Row items drawn by SelectProductItemView3.bind; every row receives the same
 * adapter-wide amount and label, so changing either affects all rows the next time they are drawn.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SelectProductItemView3;

import java.math.BigDecimal;

public final class DiscountListAdapter extends ArrayAdapter {
	public BigDecimal amount = BigDecimal.ZERO;
	public String label = "";
	public Object payload;

	public DiscountListAdapter(Context context, Object object) {
		// Resource id 0 is passed because getView below never uses the ArrayAdapter's own
		// inflation.
		super(context, 0);
		payload = object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Row dataRow = (Row)this.getItem(position);
		return SelectProductItemView3.bind(this.getContext(), convertView, dataRow, this.amount, this.label);
	}
}
