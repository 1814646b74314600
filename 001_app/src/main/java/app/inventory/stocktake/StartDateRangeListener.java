/*
 * Handles picks from the calendar dialog when the start date is being chosen, writing the chosen
 * date or range into the owning fragment's date fields and reloading its list from page 1.
 */
package app.inventory.stocktake;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class StartDateRangeListener implements CalendarPickerDialog.DateSelectListener
{
    public final RedFlushOrderFragment owner;

    public StartDateRangeListener(RedFlushOrderFragment fragment)
    {
        owner=fragment;
    }

    @Override
    public void onRangeSelected(Date date1, Date date2) {
        owner.startDateText.setText(DateUtils.format2(date1, "yyyy-MM-dd"));
        owner.endDateText.setText(DateUtils.format2(date2, "yyyy-MM-dd"));

        owner.pageIndex = 1;
        owner.loadOrderRows();
    }

    @Override
    public void onDateSelected(Date date) {
        // Rejects a start date later than the end date already shown; because `before` is strict,
        // choosing the same day as the end is accepted.
        if (DateUtils.parseDate(owner.endDateText.getText().toString()).before(date)) {
            UiHelper.showMessage(owner.getActivity(), owner.getActivity().getResources().getString(R.string.end_date_must_big_than_begin_date));
            return;
        }
        owner.startDateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
        owner.pageIndex = 1;
        owner.loadOrderRows();
    }
}
