/*
 * Builds or reuses a list cell for a category row, showing its CPLBMC name and an optional tag,
 * and colors the cell for the selected state.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.config.AppConfig;

public class PromotionItemView5 extends LinearLayout {
	public TextView nameText;
	public TextView tagText;

	/**
	 * A null convertView gets a new ProductExhibitionItemView whose onFinishInflate is called by
	 * hand; otherwise the recycled view is cast, so it must be a PromotionItemView5.
	 */
	public static PromotionItemView5 bind(Context context, View convertView, Row row, boolean selected) {
		PromotionItemView5 itemView;
		if(convertView == null){
			itemView = new ProductExhibitionItemView(context, null, R.attr.list_item_promotion);
			itemView.onFinishInflate();
		} else {
			itemView = (PromotionItemView5) convertView;
		}
		if(row != null) {
			// The tag shows only when flbid equals one of the two configured ids and the row's own
			// ID differs from it; a row whose ID is that id itself gets no tag.
			if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyThree)) {
				if (!row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyThree)) {
					itemView.tagText.setText("新品");
					itemView.tagText.setVisibility(VISIBLE);
				} else {
					itemView.tagText.setVisibility(GONE);
				}
			} else if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyFour)) {
				if (!row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyFour)) {
					itemView.tagText.setText("重点");
					itemView.tagText.setVisibility(VISIBLE);
				} else {
					itemView.tagText.setVisibility(GONE);
				}
			} else {
				itemView.tagText.setVisibility(GONE);
			}
			ValueHelper.setViewFromField(row.table, "CPLBMC", row, itemView.nameText);
		}
		if(selected){
			itemView.setBackgroundColor(
					context.getResources().getColor(R.color.blue_main)
			);
			itemView.nameText.setTextColor(
					context.getResources().getColor(R.color.white)
			);
		}else{
			// Zero is fully transparent, clearing any highlight left on a recycled cell.
			itemView.setBackgroundColor(0);
			itemView.nameText.setTextColor(
					context.getResources().getColor(R.color.productName_black)
			);
		}
		return itemView;
	}

	public PromotionItemView5(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
