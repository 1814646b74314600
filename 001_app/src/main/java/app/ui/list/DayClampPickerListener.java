/*
 * Holds a date picker dialog's day NumberPicker at a fixed day whenever the date changes, and
 * never lets it go past the last day of the selected month. This is the same clamp, built for an
 * owner of type SaleItemRowView.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayClampPickerListener implements android.widget.DatePicker.OnDateChangedListener {

    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;
    public final SaleItemRowView owner;

    public DayClampPickerListener(SaleItemRowView owner, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day) {
        // Clamping is off when maxDay is zero or negative.
        if (maxDay <= 0) return;
        final int dim = DateUtils.daysInMonth(year, month);
        // For example, maxDay 31 in a 28-day month gives 28, and maxDay 10 always gives 10.
        final int max = Math.min(maxDay, dim);
        // The follow-up updateDate may call back into this method; the day already matches by
        // then, so the recursion stops.
        if (dayPicker.getValue() != max) {
            dayPicker.setValue(max);
            dialog.getDatePicker().updateDate(year, month, dayPicker.getValue());
        }
    }
}
