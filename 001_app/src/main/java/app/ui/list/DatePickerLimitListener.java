/*
 * Pins the day spinner of a date dialog whenever the chosen year or month changes. It sets the day
 * to the smaller of maxDay and the month's length, and writes that day back into the dialog's
 * picker.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DatePickerLimitListener  implements DatePicker.OnDateChangedListener {
    public final SaleRowView10 owner;
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DatePickerLimitListener(SaleRowView10 owner, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {

        this.owner = owner;
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker view , int year, int monthOfYear, int dayOfMonth) {
        // A maxDay of zero or below turns the limit off.
        if (maxDay <= 0) return;
        int daysInMonth = DateUtils.daysInMonth(year, monthOfYear);
        // For example, maxDay 31 in a month where daysInMonth returns 30 gives 30, and maxDay 15
        // gives 15.
        int newDay = Math.min(maxDay, daysInMonth);
        // Writing only when the day differs means the callback that updateDate raises sees equal
        // values and stops.
        if (dayPicker.getValue() != newDay) {
            dayPicker.setValue(newDay);
            dialog.getDatePicker().updateDate(year, monthOfYear, dayPicker.getValue());
        }
    }
}
