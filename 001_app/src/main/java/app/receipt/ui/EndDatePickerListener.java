/*
 * Handles the calendar picker opened from the end-date field of an SfkListFragment, writing chosen
 * dates back as yyyy-MM-dd text and reloading the list.
 */
package app.receipt.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class EndDatePickerListener implements CalendarPickerDialog.DateSelectListener {

    @Override
    public void onDateSelected(Date dateTime) {
        // before is strict, so only an end date earlier than the start field is refused with a
        // message, and picking the same day as the start is accepted.
        if (dateTime.before(DateUtils.parseDate(fragment.startDateView.getText().toString()))) {
            String msg = fragment.getActivity().getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(fragment.getActivity(), msg, new Object[0]);
        } else {
            fragment.endDateView.setText(DateUtils.format2(dateTime, "yyyy-MM-dd"));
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

    public EndDatePickerListener(SfkListFragment fragment) {
        this.fragment = fragment;
    }
}
