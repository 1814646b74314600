/*
 * Receives calendar picks for one order row and reloads that row's route for the chosen date,
 * rejecting any date before today with a message instead.
 */
package app.checkout.on;

import app.data.Row;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class DateSelectListener implements CalendarPickerDialog.DateSelectListener {
    public final DeliveryOrderFragment fragment;
    public final Row params;

    public DateSelectListener(DeliveryOrderFragment fragment, Row params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void onDateSelected(Date selectedDate) {
        // Only dates strictly before getToday() are rejected; a date equal to it passes through to
        // loadRouteAsync.
        if (selectedDate.before(DateUtils.getToday())) {
            UiHelper.showMessage(fragment.activity, "选择日期不能早于当前！", new Object[0]);
        } else {
            DeliveryOrderFragment.loadRouteAsync(fragment, params, selectedDate);
        }
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {
        // For a range only the start date is checked and used for the reload; the end date is
        // ignored.
        if (startDate.before(DateUtils.getToday())) {
            UiHelper.showMessage(fragment.activity, "选择日期不能早于当前！", new Object[0]);
        } else {
            DeliveryOrderFragment.loadRouteAsync(fragment, params, startDate);
        }
    }
}
