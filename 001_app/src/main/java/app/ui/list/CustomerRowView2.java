/*
 * Fills a list row with one customer record and returns it, reusing the given view when there is
 * one and building a new row otherwise. Named fields of the Row go into the row's text views, the
 * status text is colored by the ZT field, and the background shows whether the row is highlighted.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;

public class CustomerRowView2 extends LinearLayout {
    public TextView selectBox;
    public TextView customerName;
    public TextView phoneText;
    public TextView contactName;
    public TextView addressText;
    public TextView statusText;
    public TextView customerCode;

    public CustomerRowView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static CustomerRowView2 bind(Context context, View view, Row row, boolean highlighted, int which) {
        CustomerRowView2 whiteItemView;
        if (view != null) {
            // A recycled view must be a CustomerRowView2 or a subclass of it; any other view type
            // throws ClassCastException.
            whiteItemView = (CustomerRowView2) view;
        } else {
            whiteItemView = new UncheckedCustomerItemView(context, null, R.attr.list_item_upload_data);
            // The row is constructed directly rather than inflated, so onFinishInflate is called
            // by hand before the text-view fields are used below.
            whiteItemView.onFinishInflate();
        }
        // A null row leaves the previous texts in place, but the background below is still set.
        if (row != null) {
            ValueHelper.setTextSum(which, 1, whiteItemView.selectBox);
            ValueHelper.setViewFromField(row.table, "KHMC", row, whiteItemView.customerName);
            ValueHelper.setViewFromField(row.table, "SPKH", row, whiteItemView.statusText);
            // ZT equal to 1 gives blue status text; any other value, 0 included, gives red.
            if (row.getInt(row.table.getFieldIndex("ZT")) == 1) {
                whiteItemView.statusText.setTextColor(Color.rgb(0x0, 0x99, 0xcc));
            } else {
                whiteItemView.statusText.setTextColor(Color.rgb(0xcc, 0x0, 0x0));
            }
            ValueHelper.setViewFromField(row.table, "LXR", row, whiteItemView.contactName);
            ValueHelper.setViewFromField(row.table, "DH", row, whiteItemView.phoneText);
            ValueHelper.setViewFromField(row.table, "XXDZ", row, whiteItemView.addressText);
            ValueHelper.setViewFromField(row.table, "KHBH", row, whiteItemView.customerCode);
        }

        //底色高亮
        if (highlighted) {
            whiteItemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));  //选中条目的背景色
        } else {
            whiteItemView.setBackgroundColor(Color.TRANSPARENT);
        }
        return whiteItemView;
    }
}
