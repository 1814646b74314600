/*
 * Date-change listener that moves a separate day NumberPicker to the smaller of a fixed limit and
 * the day count DateUtils gives for the chosen month, then writes that day back into the dialog's
 * DatePicker; a limit of zero or less turns it off.
 */
package app.sale.fragment;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import app.util2.DateUtils;

/**
 * Keeps the day picker on the given day of month, limited to the length of the selected month.
 */
public class DayOfMonthClamp implements DatePicker.OnDateChangedListener {

	public final int maxDays;
	public final NumberPicker dayPicker;
	public final DatePickerDialog dateDialog;

	public DayOfMonthClamp(SaleItemEditor owner, int maxDays, NumberPicker dayPicker,
	                       DatePickerDialog myDatePickerDialog) {
		this.maxDays = maxDays;
		this.dayPicker = dayPicker;
		this.dateDialog = myDatePickerDialog;
	}

	@Override
	public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
		if (maxDays <= 0) {
			return;
		}
		// For maxDays 31 and a month for which daysInMonth returns 28, max is 28; a picker already
		// on max is left alone.
		int max = Math.min(maxDays, DateUtils.daysInMonth(year, month));
		if (dayPicker.getValue() != max) {
			dayPicker.setValue(max);
			this.dateDialog.getDatePicker().updateDate(year, month, dayPicker.getValue());
		}
	}
}
