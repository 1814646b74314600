/*
 * Keeps a date picker's day fixed at a configured day that is capped by the length of the selected
 * month. On each date change it moves the locked day column to min(maxDay, days in month) and
 * re-applies that date to the dialog's picker.
 */
package app.sale.fragment;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayClampListener implements DatePicker.OnDateChangedListener
{
    public final int maxDay;

    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day)
    {
        // A non-positive maxDay turns clamping off, and the day stays wherever the picker puts it.
        if (maxDay <= 0) return;

        int monthDays = DateUtils.daysInMonth(year, month);
        // For example, maxDay 31 in a 30-day month gives 30, and maxDay 15 gives 15 in every
        // month.
        int maxDaysInMonth = Math.min(maxDay, monthDays);

        if (dayPicker.getValue() != maxDaysInMonth)
        {
            dayPicker.setValue(maxDaysInMonth);
            // The value read back from dayPicker is the clamped day just set.
            dialog.getDatePicker().updateDate(year, month, dayPicker.getValue());
        }
    }

    public DayClampListener(SaleItemFragment2 fragment, int maxDay, NumberPicker dayPicker, DatePickerDialog dialog)
    {
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }
}
