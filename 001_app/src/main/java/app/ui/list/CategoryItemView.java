/*
 * Binds one category row into a reusable list item. bind either builds a new CategoryProductItem
 * or reuses the convertView the list hands back, fills the name, tip and count labels from the
 * Row, and then colors the item by its checked state. The select button carries the item index as
 * its tag, so one shared click listener can tell which row was tapped.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.data.Row;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class CategoryItemView extends LinearLayout  {

	public TextView tvCategoryName;	
	public TextView tvTip;
	public TextView tvCount;
	public TextView btnSelect;
	

	public static CategoryItemView bind(Context context,
										View convertView,
			                            Row categoryItem,
			                            int index,
			                            boolean checked, View.OnClickListener onClickListener, String count) {
		CategoryItemView v;
		
		// A new item gets its layout by calling onFinishInflate directly. A recycled convertView
		// is cast back, and only its data and colors are rewritten.
		if (convertView == null) {
			// 布局item
			v = new CategoryProductItem( context);
			v.onFinishInflate();
		} else
			v = (CategoryItemView) convertView;
		
		if (categoryItem != null){
			
			TextView reuseLabel = v.tvCategoryName;

			ValueHelper.setViewFromField(categoryItem.table, "CPLBMC", categoryItem, reuseLabel);
			
			v.btnSelect.setOnClickListener(onClickListener);
			
			v.btnSelect.setTag(index);
			
			// Visibility is set in both branches so a recycled view does not keep the previous
			// row's tip state.
			if (categoryItem.getBoolean("tip") )
				v.tvTip.setVisibility(VISIBLE);
			else v.tvTip.setVisibility(GONE);

			reuseLabel = v.tvCount;
			
			ValueHelper.setViewFromField(categoryItem.table, "count", categoryItem, reuseLabel);
			
		}

		if (checked)
		{
			v.setBackgroundColor(context.getResources().getColor(
					R.color.blue_main));
			
			// A non-empty count replaces the value just bound from the row's count field, and an
			// empty string keeps that value. count must not be null when checked is true.
			if (!count.equals("")){
				v.tvCount.setText(count);
			}
				
			
			ValueHelper.setTextColorRes(context, R.color.white, v.tvCount);
			
			ValueHelper.setTextColorRes(context, R.color.white, v.tvCategoryName);
		}
		else
		{
			UUID id = categoryItem.getUuid(categoryItem.table.getFieldIndex("id"));
			// Names of rows whose id equals any of the six AppConfig uuids get the
			// text_orangeList_background color, and all other names get productName_black.
			if (id.equals(AppConfig.uuidXi)
					|| id.equals(AppConfig.uuidKeyTwo)
					|| id.equals(AppConfig.uuidKeyFour)
					|| id.equals(AppConfig.uuidKeyThree)
					|| id.equals(AppConfig.uuidKeyOne)
					|| id.equals(AppConfig.uuidEpsilon))
			{
				v.tvCategoryName.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
			}
			else
				v.tvCategoryName.setTextColor(context.getResources().getColor(R.color.productName_black));
			
			// Colors are set again here because a recycled view may still carry the white text and
			// blue background of a checked row.
			v.tvCount.setTextColor(context.getResources().getColor(R.color.text_gary_background));
			
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		return v;
	}

	public CategoryItemView(Context context) {
		super(context);
	}

}
