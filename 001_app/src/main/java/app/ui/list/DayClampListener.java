/*
 * Listens to a date picker dialog and, on every date change, moves the day NumberPicker to a fixed
 * day that is capped at the length of the chosen month. The owner SaleRowEditor, the picker and
 * the dialog are all supplied at construction.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayClampListener implements DatePicker.OnDateChangedListener {

    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;
    public final SaleRowEditor owner;

    public DayClampListener(SaleRowEditor owner, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog) {
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day) {
        // A maxDay of zero or below turns the clamp off.
        if (maxDay <= 0) return;
        final int dim = DateUtils.daysInMonth(year, month);
        // For example, maxDay 31 in a 30-day month gives 30, while maxDay 15 gives 15 in every
        // month.
        final int max = Math.min(maxDay, dim);
        // updateDate can fire this listener again, but by then the day equals max, so the update
        // is not repeated.
        if (dayPicker.getValue() != max) {
            dayPicker.setValue(max);
            dialog.getDatePicker().updateDate(year, month, dayPicker.getValue());
        }
    }
}
