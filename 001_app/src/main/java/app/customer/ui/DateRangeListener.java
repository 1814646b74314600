/*
 * Applies calendar picks to a ReturnOrderFragment's date fields and reruns its search: a single
 * pick sets only the end date, while a range sets both.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class DateRangeListener implements CalendarPickerDialog.DateSelectListener {

    public final ReturnOrderFragment fragment;

    public DateRangeListener(ReturnOrderFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Date dateEnd) {
        Date dateStart = DateUtils.parseDate(fragment.startDateText.getText().toString());
        // The check is strict, so an end equal to the start is accepted. An earlier end shows a
        // message and leaves the fields and results unchanged.
        if (dateEnd.before(dateStart)) {
            String message = fragment.activity.getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(fragment.getActivity(), message);
        } else {
            String endDate = DateUtils.format2(dateEnd, "yyyy-MM-dd");
            fragment.endDateText.setText(endDate);
            fragment.search();
        }
    }

    @Override
    public void onRangeSelected(Date start, Date end) {
        String startDate = DateUtils.format2(start, "yyyy-MM-dd");
        String endDate = DateUtils.format2(end, "yyyy-MM-dd");
        fragment.startDateText.setText(startDate);
        fragment.endDateText.setText(endDate);

        fragment.search();
    }
}
