/*
 * Builds or reuses a list row that shows a customer name and, when it is positive, an amount, and
 * tints the row when it is selected. The static bind method either creates a new row through the
 * UploadDetailView subclass and calls onFinishInflate on it directly, or casts the recycled
 * convertView. It then fills both text fields from the Row and sets the background.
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

import java.math.BigDecimal;

public class CustomerAmountItemView extends LinearLayout {

    public TextView nameText;
    public TextView amountText;

    public static CustomerAmountItemView bind(
            Context context,
            View convertView,
            Row row,
            boolean selected) {
        CustomerAmountItemView view;
        // convertView is the adapter's recycled row; when it is null a new view is built and
        // onFinishInflate runs before nameText and amountText are used below.
        if (convertView == null) {
            view = new UploadDetailView(context, null, R.attr.list_item_upload_deatil);
            view.onFinishInflate();
        } else {
            view = (CustomerAmountItemView) convertView;
        }
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "khmc", row, view.nameText);
            String nameAndDebt = row.getString(row.table.getFieldIndex("cklxmc"));
            // Only the text before the first '|' is kept, and a value with no '|' is used whole;
            // for example "Li|30" gives "Li".
            String name = nameAndDebt.split("\\|", -1)[0];
            BigDecimal debt = row.getDecimal(row.table.getFieldIndex("hjje"), -1);
            // A positive hjje is rounded half-up to two places and appended after a tab and a yuan
            // sign, so 12.345 shows as name + "\t￥12.35". Zero, negative, or the -1 passed to
            // getDecimal shows the name alone.
            String text = debt.compareTo(BigDecimal.ZERO) > 0 ? ValueHelper.newBuilderPair(name, "\t￥").append(debt.setScale(2, BigDecimal.ROUND_HALF_UP)).toString() : name;
            view.amountText.setText(text);
        }
        // The background is set on every bind, so a recycled row never keeps the colour of the row
        // it showed before.
        if (selected) {
            view.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            view.setBackgroundColor((Color.TRANSPARENT));
        }
        return view;
    }


    public CustomerAmountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
