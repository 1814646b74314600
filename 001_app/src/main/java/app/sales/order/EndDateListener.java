/*
 * Handles the end-date picker of OrderListFragment. A single date is accepted only if it is not
 * before the date shown in startDateText. An accepted choice is written as yyyy-MM-dd and the
 * orders are reloaded with loadOrders(false).
 */
package app.sales.order;

import com.ixrilor.fenxiao.R;

import app.util2.DateUtils;
import app.util2.UiHelper;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class EndDateListener implements CalendarPickerDialog.DateSelectListener {
    public final OrderListFragment owner;

    public  EndDateListener(OrderListFragment owner)
    {
        this.owner = owner;
    }
    @Override
    public void onDateSelected(Date date) {
        Date startDate = DateUtils.parseDate(owner.startDateText.getText().toString());
        // before is strict, so an end date equal to the start date is accepted.
        if (date.before(startDate))
        {
            String errorMsg = owner.getActivity().getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(owner.getActivity(), errorMsg);
        }
        else
        {
            owner.endDateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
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
