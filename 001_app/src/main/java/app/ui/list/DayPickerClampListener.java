/*
 * Date-change listener that pins a separate day picker to a limit: the smaller of a fixed maximum
 * day and the selected month's length from DateUtils.daysInMonth. After changing the day picker,
 * it pushes that day back into the dialog's own date picker.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayPickerClampListener implements DatePicker.OnDateChangedListener {
    public final SaleRowEditor4 host;
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DayPickerClampListener(SaleRowEditor4 host, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.host = host;
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A zero or negative maximum turns clamping off, and the date is left as the user set it.
        if (maxDay <= 0) {
            return;
        }
        int maxDayOfMonth = DateUtils.daysInMonth(year, monthOfYear);
        // For example, a maximum of 31 with daysInMonth returning 30 gives 30. Any other day,
        // higher or lower, is replaced by that value.
        int maxDay = Math.min(this.maxDay, maxDayOfMonth);
        if (dayPicker.getValue() != maxDay) {
            dayPicker.setValue(maxDay);
            dialog.getDatePicker().updateDate(year, monthOfYear, dayPicker.getValue());
        }
    }
}
