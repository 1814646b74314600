/*
 * Binds one list row for a record, showing either its date or its customer name, plus two item
 * counts queried per record ID. All text in the row turns a highlight colour when the record's
 * hcdid is set. bind reuses a recycled view when given one, otherwise it builds a
 * KhpdSearchItemView. tintTextViews walks the row's view tree to recolour every TextView and reads
 * the context field that bind sets first.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;

import java.util.UUID;

public class ProductNameItemView2 extends LinearLayout {
	public TextView customerView;
	public TextView dateView;
	public TextView numberView;
	public TextView amountView;
	public TextView priceView;
	
	public LinearLayout container;
	
	public Context context;

	public static ProductNameItemView2 bind(Context context, View view, Row data,
			boolean isSelected, int position, boolean isCustomer) {
		ProductNameItemView2 itemView = null;
		// A view built in code does not get onFinishInflate from the framework, so bind calls it
		// directly to inflate the layout and fill the child fields before using them.
		if (view == null) {
			itemView = new KhpdSearchItemView(context, null, R.attr.list_item_select_product_nomax);
			itemView.onFinishInflate();
		} else {
			itemView = (ProductNameItemView2) view;
		}
		// The context is stored on the view because tintTextViews resolves colours through this
		// field, so it must be set before tinting.
		itemView.context = context;

		if (data != null) {
			
			// The row number is shown exactly as the position passed in, without adding one.
			itemView.numberView.setText(String.valueOf(position));
			if(isCustomer) {
				itemView.customerView.setVisibility(View.GONE);
				itemView.dateView.setVisibility(View.VISIBLE);
				ValueHelper.setViewFromField(data.table, "rq",  data, itemView.dateView);
			}else {
				itemView.customerView.setVisibility(View.VISIBLE);
				itemView.dateView.setVisibility(View.GONE);
				ValueHelper.setViewFromField(data.table, "KHMC",  data, itemView.customerView);
			}
			
			// The same record ID drives both counts: flag 0 fills amountView and flag 1 fills
			// priceView, each written as a plain integer.
			UUID recordId = data.getUuid(data.table.getFieldIndex("ID"));
			
			int goodsCount = SalesQueries.countCheckItems(recordId, 0);
			StringBuilder builder = ValueHelper.newBuilder("");
			builder.append(goodsCount);
			itemView.amountView.setText(builder.toString());
			
			int amount = SalesQueries.countCheckItems(recordId, 1);
			builder = ValueHelper.newBuilder("");
			builder.append(amount);
			itemView.priceView.setText(builder.toString());
			
			
			// 颜色处理
			UUID hcdid = data.getUuid(data.table.getFieldIndex("hcdid"));
			// The UUIDs are compared as strings. An hcdid equal to ConvertUtils.emptyUuid gives
			// black text, and any other value gives red.
			int color = hcdid.toString().equals(ConvertUtils.emptyUuid.toString()) ? R.color.productName_black : R.color.hc_red ;
			itemView.tintTextViews(itemView, color);
			
		}

		if (isSelected) {
			itemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
		} else {
			// A colour of 0 is fully transparent, which clears the selection highlight that a
			// recycled view may still carry.
			itemView.setBackgroundColor(0);
		}
		return itemView;
	}

	public ProductNameItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Recurses into every nested ViewGroup before testing the child itself, so TextViews at any
	 * depth get the colour. The colour is looked up again for each TextView found.
	 */
	public void tintTextViews(ViewGroup viewGroup, int colorResId) {
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				tintTextViews((ViewGroup) child, colorResId);
			}
			if (child instanceof TextView) {
				((TextView) child).setTextColor(ContextCompat.getColor(context, colorResId));
			}
		}
	}
}
