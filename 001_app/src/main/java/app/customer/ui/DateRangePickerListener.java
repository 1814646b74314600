/*
 * Receives dates picked in a calendar dialog, writes them as yyyy-MM-dd text into the return-order
 * fragment's start and end fields, and reruns the fragment's search. A range replaces both fields,
 * while a single picked day replaces only the start.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class DateRangePickerListener implements CalendarPickerDialog.DateSelectListener {

    public final ReturnOrderFragment fragment;

    public DateRangePickerListener(ReturnOrderFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 范围选择结果
     *
     * @param start {@link Date}
     * @param end   {@link Date}
     */
    @Override
    public void onRangeSelected(Date start, Date end) {
        String startDate = DateUtils.format2(start, "yyyy-MM-dd");
        String endDate = DateUtils.format2(end, "yyyy-MM-dd");
        fragment.startDateText.setText(startDate);
        fragment.endDateText.setText(endDate);
        fragment.search();
    }

    /**
     * 单日选择结果
     *
     * @param date {@link Date}
     */
    @Override
    public void onDateSelected(Date date) {
        // The current end date is read back from its text field rather than kept in a separate
        // variable.
        Date endDate = DateUtils.parseDate(fragment.endDateText.getText().toString());
        // The picked day becomes the new start, so it is rejected with a message when it falls
        // after the end; an equal day passes because before() is strict.
        if (endDate.before(date)) {
            String message = fragment.activity.getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(fragment.getActivity(), message, new Object[0]);
            return;
        }

        String startDate = DateUtils.format2(date, "yyyy-MM-dd");
        fragment.startDateText.setText(startDate);
        fragment.search();
    }
}
