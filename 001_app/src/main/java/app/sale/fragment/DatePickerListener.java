/*
 * Formats a date chosen in the calendar picker with DateUtils.formatDate and writes it into the
 * sale item fragment's production-date field. Range selections change nothing.
 */
package app.sale.fragment;

import app.ui.dialog.CalendarPickerDialog.DateSelectListener;
import app.util2.DateUtils;

import java.util.Date;

public class DatePickerListener implements DateSelectListener {
    public final SaleItemFragment fragment;

    public DatePickerListener(SaleItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Date date) {
        this.fragment.produceDateEdit.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onRangeSelected(Date date, Date date2) {
    }
}
