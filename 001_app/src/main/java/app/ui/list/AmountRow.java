/*
 * Binds one Row's amount fields into a reusable list row. bind either takes the recycled view or
 * builds a ReceiptItemView, then writes a quantity from total, the ppmc name and four prefixed
 * decimal amounts, and finally sets the background from the selected flag.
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

import java.math.RoundingMode;

public class AmountRow extends LinearLayout {
    public TextView nameView;
    public TextView cardView;
    public TextView cashView;
    public TextView receivableView;
    public TextView discountView;
    public TextView quantityView;

    public AmountRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static AmountRow bind(Context context, View view, Row row, boolean selected, int total) {
        AmountRow item;

        if (view == null) {
            // A view built in code is not inflated from XML, so the framework never calls
            // onFinishInflate; it is called here by hand before any child view is touched.
            item = new ReceiptItemView(context,null,R.attr.list_item_select_product_nomax);
            item.onFinishInflate();
        } else item = (AmountRow) view;

        if (row != null) {
            ValueHelper.setTextSum(total,1,item.quantityView);

            ValueHelper.setViewFromField(row.table,"ppmc",row,item.nameView);

            // Each amount is rounded to two places half-up before display, so 12.345 shows as
            // 12.35 and 7 shows as 7.00.
            item.cardView.setText(ValueHelper.newBuilder("刷卡:")
                    .append(row.getDecimal(row.table.getFieldIndex("skje"),-1).setScale(2, RoundingMode.HALF_UP).toString()).toString());

            item.cashView.setText(ValueHelper.newBuilder("现金:")
                    .append(row.getDecimal(row.table.getFieldIndex("JE"),-1).setScale(2, RoundingMode.HALF_UP).toString()).toString());

            item.receivableView.setText(String.format("应收款:%s",row.getDecimal(row.table.getFieldIndex("YISK"),-1).setScale(2, RoundingMode.HALF_UP).toPlainString()));

            item.discountView.setText(ValueHelper.newBuilder("优惠:")
                    .append(row.getDecimal(row.table.getFieldIndex("YHJE"),-1).setScale(2, RoundingMode.HALF_UP).toString()).toString());
        }

        // Both branches set the colour because the view may be recycled; 0 is fully transparent
        // and clears a highlight left from an earlier selected row.
        if (selected)
            item.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context,R.color.radioButton_customerMain_color));
        else item.setBackgroundColor(0);

        return item;
    }
}
