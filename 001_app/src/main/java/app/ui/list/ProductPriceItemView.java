/*
 * Binds one row of a product category list with its name, count, an optional tip marker, and an
 * action view tagged with the row's position. A checked row is painted blue with white text and
 * may show the caller's value in place of the count. An unchecked row gets a yellow name when its
 * id is one of nine AppConfig UUIDs, and black otherwise.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.data.Row;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class ProductPriceItemView extends LinearLayout{

	public TextView nameView;
	public TextView countView;
	public TextView tipView;
	public TextView actionView;
	
	public static ProductPriceItemView bind(Context context, View view, Row data, int position, boolean isCheck, View.OnClickListener listener, String value) {
		ProductPriceItemView itemView = null;
		// A new SelectProductGroupItem gets onFinishInflate called by hand because it is built in
		// code, and that call is what fills the child view fields.
		if(view==null) {
			itemView = new SelectProductGroupItem(context);
			itemView.onFinishInflate();
		}else {
			itemView = (ProductPriceItemView)view;
		}
		
		if(data != null) {
			ValueHelper.setViewFromField(data.table, "CPLBMC", data, itemView.nameView);
			itemView.actionView.setOnClickListener(listener);
			// The position stored as the tag lets the shared click listener tell which row's
			// action view was tapped.
			itemView.actionView.setTag(position);
			
			if(data.getBoolean("tip") ) {
				itemView.tipView.setVisibility(View.VISIBLE);
			}else {
				itemView.tipView.setVisibility(View.GONE);
			}
			ValueHelper.setViewFromField(data.table, "count", data, itemView.countView);	
		}
		
		if(isCheck) {
			itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
			// value must not be null when isCheck is true. An empty string keeps the count already
			// bound from the row.
			if(!value.equals("")) {
				itemView.countView.setText(value);
			}
			ValueHelper.setTextColorRes(context, R.color.white, itemView.nameView);
			ValueHelper.setTextColorRes(context, R.color.white, itemView.countView);
		}else {
			
			// This branch reads data without a null check, so callers pass a row whenever isCheck
			// is false.
			UUID id = data.getUuid(data.table.getFieldIndex("id"));
			if(id.equals(AppConfig.uuidEpsilon) || id.equals(AppConfig.uuidSigma)
			 || id.equals(AppConfig.uuidKeyOne) || id.equals(AppConfig.uuidAlpha)
			 || id.equals(AppConfig.uuidXi) || id.equals(AppConfig.uuidPhi)
			 || id.equals(AppConfig.uuidChi) || id.equals(AppConfig.uuidKeyFive)
			 || id.equals(AppConfig.uuidTau)) {
				itemView.nameView.setTextColor(context.getResources().getColor(R.color.txt_yellow));
			}else {
				itemView.nameView.setTextColor(context.getResources().getColor(R.color.productname_black));
			}
			
			// Colours are reset on every bind because a recycled view may still have the white
			// text from a checked state.
			itemView.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
			
			itemView.setBackgroundColor(0);
		}
		return itemView;
	}

	public ProductPriceItemView(Context context) {
		super(context);
	}

}
