/*
 * Binds a category row with a count into a reusable list item. bind creates a StockCheckItemView
 * or reuses the convertView, shows CPLBMC as the name and shows the count only when it is nonzero.
 * It then toggles the tip view from the row's tip flag and colors the text and background by the
 * checked state.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

/**
 * 产品分类列表项布局
 */
public class PromotionItemView2 extends LinearLayout {

	public TextView tvName;
	public TextView tvCount;

	public TextView ivTip;

	public PromotionItemView2(Context context, AttributeSet attrs,
                       int defStyle) {
		super(context, attrs, defStyle);
	}

	public static PromotionItemView2 bind(Context context,
			View convertView, Row row, boolean checked) {
		PromotionItemView2 v;

		// A new item gets its layout by calling onFinishInflate directly. A recycled convertView
		// is only cast back.
		if (convertView == null) {
			// 布局item
			v = new StockCheckItemView(context, null, R.attr.list_item_promotion);
			v.onFinishInflate();
		} else
			v = (PromotionItemView2) convertView;

		if (row != null) { 
			
			int count = row.getInt(row.table.getFieldIndex("count"));
			
			// A zero count hides the count view. A nonzero count sets its text and shows the
			// count view.
			if (count == 0 ){
			    ValueHelper.setViewFromField(row.table, "CPLBMC", row, v.tvName);
                v.tvCount.setVisibility(View.GONE);
			}else{
                ValueHelper.setViewFromField(row.table, "CPLBMC", row, v.tvName);
                v.tvCount.setText(String.valueOf(count));
                v.tvCount.setVisibility(View.VISIBLE);
			}


			if (row.getBoolean("tip") )
				v.ivTip.setVisibility(VISIBLE);
			else v.ivTip.setVisibility(GONE);

		}

		// Both branches set the background and text colors, so a recycled item that was checked
		// loses the blue background and white text when it is bound unchecked.
		if (checked) {
			v.setBackgroundColor(context.getResources().getColor(
					R.color.blue_main));
			
			ValueHelper.setTextColorRes(context, R.color.white, v.tvName);
			
			ValueHelper.setTextColorRes(context, R.color.white, v.tvCount);

		} else { 
			
			ValueHelper.setTextColorRes(context, R.color.productname_black, v.tvName);
			
			v.tvCount.setTextColor(context.getResources().getColor(R.color.text_gary_background));
			
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		return v;
	}

}
