/*
 * Writes the picked date, formatted by DateUtils, into the owning ProductEntryFragment's
 * production-date field; a picked range is ignored.
 */
package app.order.detail;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class DatePickerListener implements CalendarPickerDialog.DateSelectListener {
    public final ProductEntryFragment owner;

    public DatePickerListener(ProductEntryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDateSelected(Date date) {
        owner.produceDateEdit.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {

    }
}
