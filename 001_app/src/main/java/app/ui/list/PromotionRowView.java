/*
 * Binds one promotion list row. The "ppmc" name is always shown. For rowType 1, a quantity block
 * is built from "qkje", with an optional received suffix from "ysje". A selected row gets a bright
 * blue background and white text. An unselected row gets a transparent background and grey text,
 * or orange text when its id equals AppConfig.uuidAlpha.
 */
package app.ui.list;

import app.util2.ConvertUtils;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.config.AppConfig;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * 活动单列表
 */

public class PromotionRowView extends LinearLayout {

    public	TextView nameText;  /*  活动单名称*/
    public	TextView quantityText;  /*  活动销售识*/
    public	LinearLayout quantityLayout;
    public	TextView receivedText;  /*  已收识*/
    /**
     * Overwritten on every bind. Only the value 1 lets the quantity block appear; any other value
     * hides it.
     */
    public int rowType = 0; //行类型

    public PromotionRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    public static PromotionRowView bind(Context context, View convertView, Row row, boolean selected, int rowType) {
        PromotionRowView view = (PromotionRowView) convertView;
        if (view == null) {
            view = new SelectBrandCategoryItemView(context, null, R.attr.list_item_promotion);
            view.onFinishInflate();

        }
        view.rowType = rowType;
        if (row != null) {
            ValueHelper.setViewFromField(row.table,"ppmc",row, view.nameText);

            if( view.rowType == 1){

                BigDecimal m = row.getDecimal(row.table.getFieldIndex("qkje"),-1);
                String  n = row.getString(row.table.getFieldIndex("ysje"));

                int px     = row.getInt(row.table.getFieldIndex("px"));

                // The block shows when the amount is non-zero, the received string is non-empty,
                // or px is 1. Example: qkje 0, ysje "" and px 0 hide it; qkje 0 with px 1 shows
                // it, with the amount formatted using the fallback "0".
                if( m.compareTo(BigDecimal.ZERO) != 0 || !n.isEmpty() || px==1){
                   //满足条件时显示
                    view.quantityLayout.setVisibility(LinearLayout.VISIBLE);
                    view.quantityText.setText(UiHelper.formatDecimalOr(m,"0"));

                    // ysje is held as a string and parsed with new BigDecimal, so a non-empty
                    // value must be a plain decimal. An empty value clears the suffix, so a
                    // recycled view does not keep an old one.
                    if( !n.isEmpty())
                        view.receivedText.setText(" (已收"+ UiHelper.formatDecimalOr(new BigDecimal(n),"0") +")");
                    else
                        view.receivedText.setText("");
                }else{
                    view.quantityLayout.setVisibility(LinearLayout.GONE);

                }

            }else{
                view.quantityLayout.setVisibility(LinearLayout.GONE);
            }
        }

        if (selected) {
            view.setBackgroundColor(ContextCompat.getColor(context,R.color.ics_blue_bright));
            view.nameText.setTextColor(ContextCompat.getColor(context,R.color.white));
        }else{
            view.setBackgroundColor(Color.TRANSPARENT);
            view.nameText.setTextColor(ContextCompat.getColor(context,R.color.text_gray4));


            UUID id = row.getUuid(row.table.getFieldIndex("id"));
            if(id.equals(AppConfig.uuidAlpha)){
                view.nameText.setTextColor(ContextCompat.getColor(context,R.color.text_orange_background));
            }

        }

        return view;
    }

}
