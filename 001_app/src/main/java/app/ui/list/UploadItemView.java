/*
 * Fills a list row with a record's name (mc), amount (je), order number (ddbh) and a 备注： remark
 * line from bz, reusing the given view or building a FinanceItemView when it is null.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class UploadItemView extends LinearLayout {
    public TextView nameView;
    public TextView orderNoView;
    public TextView amountView;
    public TextView remarkView;

    public UploadItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static UploadItemView bind(Activity context, View view, Row row) {
        // A null view casts to null without error; a non-null view must be an UploadItemView or
        // the cast throws ClassCastException.
        UploadItemView templateView = (UploadItemView)view;
        if(view == null)
        {
            templateView = new FinanceItemView(context, null, R.attr.list_item_upload_data);
            // onFinishInflate is called directly since a view created in code is not inflated from
            // XML.
            templateView.onFinishInflate();
        }
        ValueHelper.setViewFromField(row.table, "mc", row, templateView.nameView);
        templateView.amountView.setText(ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("je"), -1, 2, 4));
        ValueHelper.setViewFromField(row.table, "ddbh", row, templateView.orderNoView);
        StringBuilder builder = ValueHelper.newBuilder("备注：");
        ValueHelper.appendFieldAndShow(row.table, "bz", row, builder, templateView.remarkView);
        return templateView;
    }
}
