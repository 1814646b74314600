/*
 * Handles the calendar picker opened from the start-date field of an SfkListFragment, writing
 * chosen dates back as yyyy-MM-dd text and reloading the list.
 */
package app.receipt.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class StartDatePickerListener implements CalendarPickerDialog.DateSelectListener {

    @Override
    public void onDateSelected(Date dateTime) {
        // Refuses a start date later than the end field with a message; because before is strict,
        // a start on the same day as the end is accepted.
        if (DateUtils.parseDate(fragment.endDateView.getText().toString()).before(dateTime)) {
            String msg = fragment.getActivity().getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(fragment.getActivity(), msg, new Object[0]);
        } else {
            fragment.startDateView.setText(DateUtils.format2(dateTime, "yyyy-MM-dd"));
            fragment.loadPage();
        }
    }

    /**
     * A range replaces both fields at once, with no order check, and then reloads once.
     */
    @Override
    public void onRangeSelected(Date startTime, Date endTime) {
        fragment.startDateView.setText(DateUtils.format2(startTime, "yyyy-MM-dd"));
        fragment.endDateView.setText(DateUtils.format2(endTime, "yyyy-MM-dd"));
        fragment.loadPage();
    }

    public final SfkListFragment fragment;

    public StartDatePickerListener(SfkListFragment fragment) {
        this.fragment = fragment;
    }
}
