/*
 * Keeps a date picker's day on a fixed day number, lowered to the month's length when the month is
 * shorter.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayClampListener2 implements DatePicker.OnDateChangedListener {
    public final SaleItemView3 host;
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DayClampListener2(SaleItemView3 host, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.host = host;
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
        // A maxDay of zero or less turns the clamp off.
        if (maxDay <= 0)
            return;
        int days = DateUtils.daysInMonth(newYear, newMonth);
        int minDay = Math.min(maxDay, days);
        // With maxDay 31 and a 30-day month the day becomes 30; the check also ends the callback
        // that updateDate triggers, because the day then already matches.
        if (dayPicker.getValue() != minDay) {
            dayPicker.setValue(minDay);
            dialog.getDatePicker().updateDate(newYear, newMonth, dayPicker.getValue());
        }
    }
}
