/*
 * Fills a promotion category list row. bind reuses or creates an inflated
 * SelectProductCategoryTwoItem and writes the CPLBMC name, the count and the tip flag from the
 * row. It then applies the checked or unchecked colors and background.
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

public class PromotionItemView8 extends LinearLayout {
    public TextView nameText;
    public TextView countText;
    public TextView tipView;
    public TextView extraText;
    public static PromotionItemView8 bind(Context context, View itemView, Row promotionRow, boolean checked){
        PromotionItemView8 itemView2;
        if(itemView == null){
            itemView2=new SelectProductCategoryTwoItem(context, null, R.attr.list_item_promotion);
            itemView2.onFinishInflate();
        } else {
            itemView2=(PromotionItemView8)itemView;
        }
        if (promotionRow != null) {
            int count = promotionRow.getInt(promotionRow.table.getFieldIndex("count"));
            // A zero count hides the count text; any other value, negative included, is shown,
            // e.g. 4 shows "4" and -1 shows "-1".
            if (count == 0){
                ValueHelper.setViewFromField(promotionRow.table,"CPLBMC",promotionRow,itemView2.nameText);
                itemView2.countText.setVisibility(GONE);
            }else {
                itemView2.countText.setVisibility(VISIBLE);
                ValueHelper.setViewFromField(promotionRow.table,"CPLBMC",promotionRow,itemView2.nameText);
                itemView2.countText.setText(String.valueOf(count));
            }
            promotionRow.getUuid(promotionRow.table.getFieldIndex("FLBID"));
            if (promotionRow.getBoolean("tip")){
                itemView2.tipView.setVisibility(VISIBLE);
            }else {
                itemView2.tipView.setVisibility(GONE);
            }
        }
        // Styling runs even when promotionRow is null, so a recycled view still switches between
        // the checked and unchecked look.
        if (checked){
            itemView2.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ValueHelper.setTextColorRes(context, R.color.white, itemView2.nameText);
            ValueHelper.setTextColorRes(context, R.color.white, itemView2.countText);
        } else {
            // Text colors and the background are set back on the unchecked path so a recycled view
            // does not keep a checked row's white text and blue fill.
            ValueHelper.setTextColorRes(context, R.color.productname_black, itemView2.nameText);
            itemView2.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            itemView2.setBackgroundColor(Color.TRANSPARENT);
        }
        return itemView2;
    }

    public PromotionItemView8(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
