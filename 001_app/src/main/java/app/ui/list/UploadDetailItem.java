/*
 * Binds an upload row's name and upload count into a reusable list item and highlights the item
 * while it is long-pressed.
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

public class UploadDetailItem extends LinearLayout {
    public TextView nameText;
    public TextView uploadNumText;

    public UploadDetailItem(Context context, AttributeSet attrs, int defaultView) {
        super(context, attrs, defaultView);
    }

    public static UploadDetailItem bind(Context context, View convertView, Row row, boolean isOnLongClick) {
        UploadDetailItem item = null;
        // Without a view to recycle, an UploadDataItemView2 is created and onFinishInflate is
        // called directly, so nameText and uploadNumText are set before binding.
        if (convertView == null) {
            UploadDataItemView2 view = new UploadDataItemView2(context, null, R.attr.list_item_upload_deatil);
            item = view;
            view.onFinishInflate();
        } else {
            item = (UploadDetailItem) convertView;
        }
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "Name", row, item.nameText);
            ValueHelper.setViewFromField(row.table, "UploadNum", row, item.uploadNumText);
        }
        // The background is reset on every bind, to 0 (transparent) when not long-pressed, so a
        // recycled view never keeps an old highlight.
        item.setBackgroundColor(isOnLongClick ? context.getResources().getColor(R.color.radioButton_customerMain_color) : 0);
        return item;
    }
}
