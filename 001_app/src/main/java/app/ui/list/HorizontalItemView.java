/*
 * Fills a reusable horizontal list row from a data row. bind creates an inflated EasyListItemView
 * when no view is recycled and writes the title field and its weekday. It then fills the price
 * area according to the static priceMode, which every row shares.
 */
package app.ui.list;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.math.BigDecimal;

public class HorizontalItemView extends LinearLayout {
    public TextView nameText;
    public TextView amountText;
    public TextView totalText;
    public TextView discountText;
    /**
     * Shared by all instances; the default -1 matches no case in bind, so the price views stay
     * untouched until this is set to 0 or 1.
     */
    public static int priceMode = -1;

    public static HorizontalItemView bind(Context context, View itemView, Row row, String title){
        HorizontalItemView itemView1;
        if (itemView == null){
            itemView1 = new EasyListItemView(context, null, R.attr.list_item_horizontal);
            itemView1.onFinishInflate();
        } else {
            itemView1 = (HorizontalItemView) itemView;
        }
        // With a null row the view comes back showing whatever it was last bound to.
        if (row != null){
            ValueHelper.setViewFromField(row.table,title,row,itemView1.nameText);
            // The same title field is read again as a string and passed to DateUtils.getWeekDay
            // for the second text.
            itemView1.amountText.setText(DateUtils.getWeekDay((row.getString(row.table.getFieldIndex(title)))));
            switch (priceMode){
                case 0:
                    String text;
                    // Mode 0 writes the hjje value into discountText after a fixed label, or
                    // clears the text when the table has no hjje field.
                    if (row.table.fieldNames.contains("hjje")){
                        text =ValueHelper.newBuilder("合计金额 ")
                                .append(ValueHelper.formatScaledPlain(row,row.table.getFieldIndex("hjje"),-1,2, BigDecimal.ROUND_HALF_UP))
                                .toString();
                    } else {
                        text = "";
                    }
                    itemView1.discountText.setText(text);
                    break;
                case 1:
                    itemView1.totalText.setText(ValueHelper.formatScaledPlain(row,row.table.getFieldIndex("JE"),-1,2, BigDecimal.ROUND_HALF_UP));
                    BigDecimal discount = row.getDecimal(row.table.getFieldIndex("YHJE"),-1);
                    if (discount.compareTo(BigDecimal.ZERO)==0){
                        // INVISIBLE rather than GONE keeps the text's space in the row whether or
                        // not a discount exists.
                        itemView1.discountText.setVisibility(INVISIBLE);
                    } else {
                        itemView1.discountText.setVisibility(VISIBLE);
                        // The discount is rounded to two places half-up, e.g. 3.456 becomes 3.46,
                        // and then struck through across the whole string.
                        String discountText = discount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                        SpannableString ss = new SpannableString(discountText);
                        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                        ss.setSpan(strikethroughSpan, 0, discountText.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        itemView1.discountText.setText(ss);
                    }
                    break;


            }

        }
        return itemView1;
    }

    public HorizontalItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
