/*
 * Builds or reuses a print-record list row and fills its index, time, customer and document-type
 * texts from a data row, then colours the row by selection.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Date;

public class PrintInfoItemView extends LinearLayout {

	public TextView timeText;
	public SingleLineZoomTextView typeText;
	public TextView customerText;
	public TextView indexText;

	public PrintInfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public static PrintInfoItemView bind(Context context, View view, Row data, boolean selected, int index) {
		PrintInfoItemView itemView = null;
		// A view built in code gets no onFinishInflate from an inflater, so it is called by hand
		// before the text views below are used.
		if (view == null) {
			itemView = new PrintInfoRow(context, null, R.attr.list_item_select_product_nomax);
			itemView.onFinishInflate();
		} else {
			itemView = (PrintInfoItemView) view;
		}
		// A null row leaves a recycled view's old texts in place, and only the colours below are
		// applied.
		if (data != null) {
			ValueHelper.setTextSum(index, 1, itemView.indexText);
			Date sj = data.getDate(data.table.getFieldIndex("rq"));
			// Only the time of day of the rq date is shown, for example 14:05:09.
			itemView.timeText.setText(DateUtils.format2(sj, "HH:mm:ss"));
			ValueHelper.setViewFromField(data.table, "khmc", data, itemView.customerText);
			itemView.typeText.setText(data.getString(data.table.getFieldIndex("djlx")));
		}

		// A selected row gets the checked background with all four texts in white.
		if (selected) {
			itemView.setBackgroundColor(context.getResources().getColor(R.color.print_info_checked_background));
			ValueHelper.setTextColorRes(context, R.color.white, itemView.indexText);
			itemView.timeText.setTextColor(context.getResources().getColor(R.color.white));
			ValueHelper.setTextColorRes(context, R.color.white, itemView.customerText);
			itemView.typeText.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			// Colour 0 is fully transparent, which clears a highlight left on a recycled view. The
			// index then turns orange and the other texts black.
			itemView.setBackgroundColor(0);
			ValueHelper.setTextColorRes(context, R.color.orange_main, itemView.indexText);
			itemView.timeText.setTextColor(context.getResources().getColor(R.color.productName_black));
			ValueHelper.setTextColorRes(context, R.color.productName_black, itemView.customerText);
			itemView.typeText.setTextColor(context.getResources().getColor(R.color.productName_black));

		}
		return itemView;
	}
}
