/*
 * Keeps a separate day NumberPicker in range while a DatePickerDialog's date changes. Each change
 * clamps the day to the smaller of maxDay and the month's length, and writes that day back into
 * the dialog's picker.
 */
package app.sale.fragment2;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayLimitDateListener implements DatePicker.OnDateChangedListener {

    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        if (maxDay <= 0) {
            return;
        }
        final int daysInMonth = DateUtils.daysInMonth(year, month);
        // Example: with maxDay 31, a 30-day month gives 30; with maxDay 15, every month gives 15.
        final int dayResult = Math.min(maxDay, daysInMonth);
        // Writing only on a mismatch ends the chain if updateDate calls this listener again,
        // because the second call finds the day already set.
        if (dayPicker.getValue() != dayResult) {
            dayPicker.setValue(dayResult);

            final DatePicker datePicker = dialog.getDatePicker();
            datePicker.updateDate(year, month, dayPicker.getValue());
        }
    }

    public DayLimitDateListener(SaleEntryFragment3 fragment, int maxDay, NumberPicker numberPicker, DatePickerDialog dialog) {
        super();
        this.maxDay = maxDay;
        this.dayPicker  = numberPicker;
        this.dialog  = dialog;
    }
}
