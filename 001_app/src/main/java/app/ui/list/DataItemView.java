/*
 * Builds or reuses a list row and fills it from a Row: a number taken from the position, a
 * formatted date from "czrq", and the "bz", "syje" and "je" columns.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

public class DataItemView extends LinearLayout {

    public TextView indexText;
    public TextView remarkText;
    public TextView remainText;
    public TextView dateText;
    public TextView amountText;

    public DataItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Follows the adapter getView pattern: a null convertView gets a new AccountBalanceItemView,
     * and any other view is cast back, so a recycled view must have come from this method.
     */
    public static DataItemView obtainView(Context context, View convertView, Row object, int position) {
        DataItemView view;
        if (convertView == null) {
            AccountBalanceItemView newView = new AccountBalanceItemView(context, (AttributeSet) null, R.attr.list_item_upload_data);
            // Called by hand because a view made with new is not inflated from XML, and the
            // framework would not call onFinishInflate on it.
            newView.onFinishInflate();
            view = newView;
        } else {
            view = (DataItemView) convertView;
        }
        // With a null Row the view is returned unchanged, so a recycled view keeps the previous
        // row's texts.
        if (object != null) {
            ValueHelper.setTextSum(position, 1, view.indexText);
            view.dateText.setText(DateUtils.formatDate(object.getDate(object.table.getFieldIndex("czrq"))));
            ValueHelper.setViewFromField(object.table, "bz", object, view.remarkText);
            ValueHelper.setViewFromField(object.table, "syje", object, view.remainText);
            ValueHelper.setViewFromField(object.table, "je", object, view.amountText);
        }
        return view;
    }
}
