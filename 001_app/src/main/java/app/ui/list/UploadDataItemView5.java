/*
 * Fills one line of uploaded product data: a name with specification and an optional production
 * date, a row number, price times quantity equals amount, and counts of stacks and display faces.
 * Quantities are spread over three unit levels by SalesQueries, and the background marks a checked
 * row.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;

import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

public class UploadDataItemView5 extends LinearLayout {
    public TextView nameText;
    public TextView rowNumText;
    public TextView priceText;
    public TextView stackText;

    public UploadDataItemView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When no view is recycled, a CheckDetailItemView is created and inflated by hand. The
     * background is set even when item is null, so a checked empty row is still highlighted.
     */
    public static UploadDataItemView5 bind(Context context, View view, Row item, boolean isChecked, int position) {
        UploadDataItemView5 itemView;

        if (view == null) {
            itemView = new CheckDetailItemView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (UploadDataItemView5) (view);
        }
        if (item != null) {
            ValueHelper.setTextSum(position, 1, itemView.rowNumText);
            UiHelper.setTextSizeByLength(itemView.rowNumText, position);
            StringBuilder scrqRow = new StringBuilder();
            String nameValue;
            // scrq must hold at least ten characters. When its date part equals the fixed literal,
            // no date is shown and the name ends with ggxh. Otherwise ggxh is followed by a comma
            // and the date.
            if (item.getString(item.table.getFieldIndex("scrq")).substring(0, 10).equals("2000-01-01"))
            {
                // Both branches indent the name with six spaces.
                scrqRow.append("      ");
                ValueHelper.appendFieldWithSuffix(item.table, "cpmc", item, scrqRow, ",");
                nameValue = ValueHelper.appendFieldReturn(item.table, "ggxh", item, scrqRow);
            }else{
                scrqRow.append("      ");
                ValueHelper.appendFieldWithSuffix(item.table, "cpmc", item, scrqRow, ",");
                ValueHelper.appendFieldWithSuffix(item.table, "ggxh", item, scrqRow, ",");
                nameValue = scrqRow.append(item.getString(item.table.getFieldIndex("scrq")).substring(0, 10)).toString();
            }
            itemView.nameText.setText(nameValue);

            int sl_sl = item.getInt(item.table.getFieldIndex("sl"));
            int zlhsbl_zl = item.getInt(item.table.getFieldIndex("zlhsbl"));
            int zjhsbl = item.getInt(item.table.getFieldIndex("ZJHSBL"));
            String ddwmc = item.getString(item.table.getFieldIndex("ddwmc"));
            String zjldw = item.getString(item.table.getFieldIndex("ZJLDWMC"));
            String xdwmc = item.getString(item.table.getFieldIndex("xdwmc"));

            // sl, the zlhsbl and ZJHSBL ratios, and the large, middle and small unit names are
            // combined into one quantity string.
            String mc = SalesQueries.formatQuantityThreeUnits(sl_sl, zlhsbl_zl, zjhsbl, ddwmc, zjldw, xdwmc);
            // Price and amount are rounded to two decimals half up, so 3.145 prints as 3.15. A
            // line reads like "3.15/box * qty = ￥31.50".
            itemView.priceText.setText(String.format("%1$s/%2$s * %3$s = ￥%4$s",
                    item.getDecimal(item.table.getFieldIndex("dj"), -1).setScale(2, BigDecimal.ROUND_HALF_UP), item.getString(item.table.getFieldIndex("xdwmc")), mc,
                    item.getDecimal(item.table.getFieldIndex("JE"),-1).setScale(2, BigDecimal.ROUND_HALF_UP)));
            itemView.stackText.setText(String.format("%1$s个堆头，%2$s个陈列面",
                    item.getInt(item.table.getFieldIndex("ztsl")), item.getInt(item.table.getFieldIndex("clmsl"))));
        }
        if (isChecked) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            // A colour of 0 is fully transparent, which clears the highlight left on a recycled
            // view.
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }
}
