/*
 * Same day-limiting listener as DatePickerLimitListener, held by a SaleItemView10. On each date
 * change it sets the day spinner to the smaller of maxDay and the month's length, then writes the
 * date back into the dialog's picker.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DatePickerLimitListener2 implements DatePicker.OnDateChangedListener {
    public final SaleItemView10 owner;
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DatePickerLimitListener2(SaleItemView10 owner, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.owner = owner;
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A non-positive maxDay leaves the picked date untouched.
        if (maxDay <= 0) {
            return;
        }

        int daysInMonth = DateUtils.daysInMonth(year, monthOfYear);
        // E.g. maxDay 31 with a 28-day month gives 28; with a 31-day month it gives 31.
        int newDay = Math.min(maxDay, daysInMonth);

        // Updating only on a difference keeps the re-entrant callback from updateDate from
        // looping.
        if (dayPicker.getValue() != newDay) {
            dayPicker.setValue(newDay);
            dialog.getDatePicker().updateDate(year, monthOfYear, dayPicker.getValue());
        }
    }
}
