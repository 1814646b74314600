/*
 * Caps the day of a date picker at a maximum. On each date change, the day is set to whichever is
 * smaller: maxDay or the length of the selected month. The new value is then pushed back into the
 * dialog's own picker.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

public class DayLimitListener implements DatePicker.OnDateChangedListener {
    /**
     * A value of zero or below turns the cap off.
     */
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    /**
     * The fragment argument is not stored.
     */
    public DayLimitListener(SaleItemFragment3 view, int day, NumberPicker days, DatePickerDialog dp) {
        this.maxDay = day;
        this.dayPicker = days;
        this.dialog = dp;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        if (this.maxDay <= 0) return;

        // 日不超过上限和当月天数
        int total = DateUtils.daysInMonth(year, month);
        // Example: a maxDay of 31 in a 30-day month gives 30. A maxDay of 15 gives 15 in any
        // month.
        total = Math.min(this.maxDay, total);
        // The day is pinned to the cap whenever it differs, not only when it is larger. When it
        // already matches, nothing is written.
        if (dayPicker.getValue() != total) {
            dayPicker.setValue(total);
            dialog.getDatePicker().updateDate(year, month, this.dayPicker.getValue());
        }
    }

}
