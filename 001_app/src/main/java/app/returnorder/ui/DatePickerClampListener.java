/*
 * Keeps the date dialog's day spinner pinned to a cap. On every date change it sets the day to the
 * smaller of maxDay and the length DateUtils reports for the chosen month, then writes that day
 * back into the dialog's picker. A maxDay of zero or less turns the clamp off.
 */
package app.returnorder.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DatePickerClampListener implements DatePicker.OnDateChangedListener {
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DatePickerClampListener(SaleDetailFragment fragment, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        if (maxDay <= 0) return;
        int currentDays = DateUtils.daysInMonth(year, monthOfYear);
        // For example, with maxDay 15 and a month reported as 30 days, targetMax is 15. With
        // maxDay 31 and a 28-day month, it is 28.
        int targetMax = Math.min(maxDay, currentDays);
        if (dayPicker.getValue() != targetMax) {
            dayPicker.setValue(targetMax);
            // The spinner alone does not move the picker's date, so the clamped day is pushed back
            // through updateDate. If that fires this listener again, the inequality check above
            // finds the values equal and ends the cycle.
            dialog.getDatePicker().updateDate(year, monthOfYear, dayPicker.getValue());
        }
    }
}
