/*
 * Binds one customer list row. It shows the caller's index, the "KHMC" name and the "JE" amount
 * rounded to two places half-up, plus a struck-through discount when "yhje" is non-zero. A checked
 * customer gets a highlight background; any other row is set transparent, so a recycled view drops
 * an earlier highlight.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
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

import java.math.BigDecimal;
import java.math.RoundingMode;

/* 客户列表项 */

public class CustomerRowView extends LinearLayout {

    public TextView indexText;
    public TextView customerNameText;
    public TextView amountText;
    public TextView discountText;

    public CustomerRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * convertView is reused when given. Otherwise a new SfkSearchItemView is built with the
     * list_item_select_product_nomax style attribute, and onFinishInflate is called by hand before
     * its text views are filled.
     */
    @SuppressWarnings("deprecation")
    public static CustomerRowView bind(Context context, View convertView, Row CustomerRow, boolean Is_check_customer, int index) {
        CustomerRowView customerRowView = (CustomerRowView) convertView;
        if (customerRowView == null) {
            //使用样式属性 list_item_select_product_nomax
            customerRowView = new SfkSearchItemView(context, null,
                    R.attr.list_item_select_product_nomax);
            customerRowView.onFinishInflate();
        }

        if (CustomerRow != null) {
            BigDecimal yhje=CustomerRow.getDecimal(CustomerRow.table.getFieldIndex("yhje"), -1);

            customerRowView.indexText.setText(String.valueOf(index));
            ValueHelper.setViewFromField(CustomerRow.table, "KHMC", CustomerRow, customerRowView.customerNameText
            );
            ValueHelper.setViewRounded(CustomerRow.getDecimal(CustomerRow.table.getFieldIndex("JE"), -1), 2,
                    RoundingMode.HALF_UP,//rounding_mode
                    customerRowView.amountText);

            // The test uses compareTo, so 0 and 0.00 both count as no discount. INVISIBLE keeps
            // the label's space in the layout, unlike GONE, so rows keep the same shape either
            // way.
            if (yhje.compareTo(BigDecimal.ZERO) == 0) {
                //无优惠
                customerRowView.discountText.setVisibility(View.INVISIBLE);
            } else {
                //有优惠
                customerRowView.discountText.setVisibility(View.VISIBLE);
                // Example: a discount of 12.345 becomes "12.35" under HALF_UP. The strikethrough
                // runs from 0 to the string's length, covering every character.
                String Amount = CustomerRow.getDecimal(CustomerRow.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP).toString();
                SpannableString spannableString = new SpannableString(Amount);
                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                spannableString.setSpan(strikethroughSpan, 0, Amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                customerRowView.discountText.setText(spannableString);
            }
        }

        if (Is_check_customer)
            customerRowView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        else customerRowView.setBackgroundColor(Color.TRANSPARENT);

        return customerRowView;
    }
}
