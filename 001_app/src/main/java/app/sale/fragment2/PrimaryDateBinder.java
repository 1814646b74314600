/*
 * Calendar dialog callback that formats a single chosen date with DateUtils and writes it into the
 * sale fragment's produce-date field. Range selections are ignored.
 */
package app.sale.fragment2;

import app.util2.DateUtils;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class PrimaryDateBinder implements CalendarPickerDialog.DateSelectListener {
    public final SaleEntryFragment summary;

    public PrimaryDateBinder(SaleEntryFragment summary) { this.summary = summary; }

    @Override public void onRangeSelected(Date start, Date end) {}

    @Override
    public void onDateSelected(Date selection) {
        summary.produceDateEdit.setText(DateUtils.formatDate(selection));
    }
}
