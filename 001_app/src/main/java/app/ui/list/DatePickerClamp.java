/*
 * Date-change listener, held for a SaleRowEditView, that rewrites both the day spinner and the
 * dialog's picker date whenever the date changes.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

// Keeps the selected day at maxDay, capped by the length of the chosen month.
public class DatePickerClamp implements DatePicker.OnDateChangedListener {
    public final SaleRowEditView host;
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public DatePickerClamp(SaleRowEditView host, int maxDay, NumberPicker dayPicker,
                           DatePickerDialog dialog) {
        this.host = host;
        this.maxDay = maxDay;
        this.dayPicker = dayPicker;
        this.dialog = dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A maxDay of zero or below turns the clamp off.
        if(maxDay <= 0) return;

        int maxDayOfMonth = DateUtils.daysInMonth(year, monthOfYear);
        // For example, maxDay 31 in a month where daysInMonth gives 30 yields 30, while maxDay 15
        // yields 15.
        int closest = Math.min(maxDay, maxDayOfMonth);
        // Only writes when the day differs, so a change that already sits on the cap causes no
        // further update.
        if(dayPicker.getValue() != closest) {
            dayPicker.setValue(closest);
            dialog.getDatePicker().updateDate(year, monthOfYear, dayPicker.getValue());
        }
    }
}
