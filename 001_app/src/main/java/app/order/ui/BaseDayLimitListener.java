/*
 * Pins the day of a DatePickerDialog while the user changes year or month, writing a computed day
 * into the day NumberPicker and the dialog's own picker.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

/**
 * 日期变化时，把日选择器设为 maxDay 与当月天数中的较小值
 */
public class BaseDayLimitListener implements DatePicker.OnDateChangedListener {
    public final int maxDay;
    public final NumberPicker dayPicker;
    public final DatePickerDialog dialog;

    public BaseDayLimitListener(SaleItemFragment fragment, int day, NumberPicker numberPicker, DatePickerDialog dialog2) {
        this.maxDay = day;
        this.dayPicker = numberPicker;
        this.dialog = dialog2;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i2, int i3) {
        // A maxDay of zero or less switches the pin off.
        if (maxDay <= 0) return;
        int days = DateUtils.daysInMonth(i, i2);
        // i is the year and i2 the zero-based month; for example maxDay 31 with daysInMonth
        // returning 30 gives a target of 30.
        int target = Math.min(maxDay, days);
        if (dayPicker.getValue() != target) {
            dayPicker.setValue(target);
            dialog.getDatePicker().updateDate(i, i2, dayPicker.getValue());
        }
    }
}
