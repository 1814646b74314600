/*
 * Keeps the day of a date picker pinned to a configured day. Whenever the year or month changes,
 * it moves the day to that day, clamped to the month's length, and updates the dialog's picker to
 * match.
 */
package app.sale.fragment2;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class MaxDayDateChangedListener implements DatePicker.OnDateChangedListener {

    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public MaxDayDateChangedListener(SaleOrderEditor f, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker onDateChanged, int year, int month, int dayOfMonth) {
        if (maxDay <= 0)
            return;
        final int monthDays = DateUtils.daysInMonth(year, month);
        // A maxDay of zero or below turns the clamp off. For example, maxDay 31 in a month of 30
        // days gives 30.
        final int dayVal = Math.min(maxDay, monthDays);
        if (dayPicker.getValue() != dayVal) {
            dayPicker.setValue(dayVal);
            dialog.getDatePicker().updateDate(year, month, dayPicker.getValue());
        }
    }
}
