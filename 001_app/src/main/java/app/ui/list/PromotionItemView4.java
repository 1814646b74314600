/*
 * Binds one promotion category row: create reuses or builds the view, shows the "CPLBMC" name, a
 * count badge and a tip icon from the row, then applies highlight or normal colors. With a null
 * row only the colors change.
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

public class PromotionItemView4 extends LinearLayout {
    public TextView tipIcon;
    public TextView countText;
    public TextView categoryNameText;

    public static PromotionItemView4 create(Context context, View itemView, Row row, boolean isHighLight) {

        if (itemView == null) {
            // A fresh view is built in code with the list_item_promotion style attribute, so
            // onFinishInflate is called here because nothing inflates it from XML.
            itemView = new CategoryTwoOrderView(context, null, R.attr.list_item_promotion);
            ((CategoryTwoOrderView) itemView).onFinishInflate();
        }
        PromotionItemView4 typeItemView = (PromotionItemView4) itemView;
        if (row != null) {
            int count = row.getInt(row.table.getFieldIndex("count"));
            // A count of 0 hides the badge and any other value shows it, so a count of 3 becomes
            // the text "3".
            if (count == 0) {
                ValueHelper.setViewFromField(row.table, "CPLBMC", row, typeItemView.categoryNameText);
                typeItemView.countText.setVisibility(View.GONE);
            } else {
                ValueHelper.setViewFromField(row.table, "CPLBMC", row, typeItemView.categoryNameText);
                typeItemView.countText.setVisibility(View.VISIBLE);
                typeItemView.countText.setText(String.valueOf(count));
            }
            // The tip icon is set from the row's "tip" flag on every bind, so a reused view cannot
            // keep a stale icon.
            if (row.getBoolean("tip")) {
                typeItemView.tipIcon.setVisibility(View.VISIBLE);
            } else {
                typeItemView.tipIcon.setVisibility(View.GONE);
            }
        }
        if (isHighLight) {
            typeItemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ValueHelper.setTextColorRes(context,R.color.white,typeItemView.categoryNameText);
            ValueHelper.setTextColorRes(context,R.color.white,typeItemView.countText);
        } else {
            // The normal state resets both text colors and the background that the highlight
            // branch changes.
            ValueHelper.setTextColorRes(context,R.color.productname_black,typeItemView.categoryNameText);
            typeItemView.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            typeItemView.setBackgroundColor(Color.TRANSPARENT);
        }

        return typeItemView;

    }

    public PromotionItemView4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
