/*
 * Handles the start-date picker of OrderListFragment. A single date is rejected when the date in
 * endDateText is before it. Accepted values are written as yyyy-MM-dd and followed by
 * loadOrders(false).
 */
package app.sales.order;

import com.ixrilor.fenxiao.R;

import app.util2.DateUtils;
import app.util2.UiHelper;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class StartDateListener implements CalendarPickerDialog.DateSelectListener {
    public final OrderListFragment owner;

    public  StartDateListener(OrderListFragment owner)
    {
        this.owner = owner;
    }
    @Override
    public void onDateSelected(Date date) {
        Date endDate = DateUtils.parseDate(owner.endDateText.getText().toString());
        // A start date equal to the end date passes, because before is strict.
        if (endDate.before(date))
        {
            String errorMsg = owner.activity.getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(owner.getActivity(), errorMsg);
        }
        else
        {
            owner.startDateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
            owner.loadOrders(false);
        }
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {
        owner.startDateText.setText(DateUtils.format2(startDate, "yyyy-MM-dd"));
        owner.endDateText.setText(DateUtils.format2(endDate, "yyyy-MM-dd"));
        owner.loadOrders(false);
    }
}
