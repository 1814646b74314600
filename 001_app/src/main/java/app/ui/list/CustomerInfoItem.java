/*
 * Binds one customer row from a Row into a reusable list item, creating a VisitTimeItemView when
 * there is no view to recycle. The static bind reads fields by name from the row's table and
 * writes them into the four text views, calling onFinishInflate on a new view first so those
 * fields are filled.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.config.UserSession;

public class CustomerInfoItem extends RelativeLayout {
    public TextView nameText;
    public TextView contactNameText;
    public TextView timeText;
    public TextView addressText;

    public CustomerInfoItem(Context context, AttributeSet attrs, int defaultView) {
        super(context, attrs, defaultView);
    }

    public static CustomerInfoItem bind(Context context, View customerInfoView, Row customerData) {
        CustomerInfoItem customerInfoItem = null;
        // A null view means there is nothing to recycle, so a VisitTimeItemView is made and
        // finished by hand and its text fields exist before use; otherwise the given view is cast
        // and reused.
        if (customerInfoView == null) {
            VisitTimeItemView view = new VisitTimeItemView(context, null, R.attr.list_item_select_product_nomax);
            customerInfoItem = view;
            view.onFinishInflate();
        } else {
            customerInfoItem = (CustomerInfoItem) customerInfoView;
        }
        if (customerData != null) {
            String contactName = customerData.getString(customerData.table.getFieldIndex("khmc"));
            // An empty khmc value is replaced by UserSession.sessionKey before it reaches
            // contactNameText.
            if (contactName.isEmpty()) {
                contactName = UserSession.sessionKey;
            }
            ValueHelper.setViewFromField(customerData.table, "LXMC", customerData, customerInfoItem.nameText);
            customerInfoItem.contactNameText.setText(contactName);
            // The sj date is shown as hours and minutes only, for example 14:05.
            String time = DateUtils.format2(customerData.getDate(customerData.table.getFieldIndex("sj")), "HH:mm");
            customerInfoItem.timeText.setText(time);
            ValueHelper.setViewFromField(customerData.table, "addr", customerData, customerInfoItem.addressText);
        }
        return customerInfoItem;
    }
}
