/*
 * Binds one upload data row, showing the PPMC name and the JRYSK amount rounded to two places with
 * HALF_UP, so 12.345 shows as 12.35.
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

import java.math.RoundingMode;

public class UploadDataItemView6 extends LinearLayout {

    public TextView nameView;
    public TextView amountView;

    /**
     * recycleView must be null or an UploadDataItemView6. When it is null, a GroupItemView is
     * built and onFinishInflate is called so that its views can be set; a null record returns the
     * view untouched.
     */
    public static UploadDataItemView6 bind(Context context, View recycleView, Row record) {

        UploadDataItemView6 view = (UploadDataItemView6) recycleView;

        if (view == null) {
            view = new GroupItemView(context, null, R.attr.list_item_upload_data);
            view.onFinishInflate();
        }

        if (record != null) {
            ValueHelper.setViewFromField(record.table, "PPMC", record, view.nameView);
            ValueHelper.setViewRounded(record.getDecimal(record.table.getFieldIndex("JRYSK"), -1), 2, RoundingMode.HALF_UP, view.amountView);
        }

        return view;
    }

    public UploadDataItemView6(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
