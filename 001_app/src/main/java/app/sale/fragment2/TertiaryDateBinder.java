/*
 * Calendar dialog callback that formats a single chosen date with DateUtils and writes it into the
 * item fragment's delivery-date field. Range selections are ignored.
 */
package app.sale.fragment2;

import app.util2.DateUtils;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class TertiaryDateBinder implements CalendarPickerDialog.DateSelectListener {
    public final SaleItemFragment2 review;

    public TertiaryDateBinder(SaleItemFragment2 view) { this.review = view; }

    @Override public void onRangeSelected(Date start, Date end) {}

    @Override
    public void onDateSelected(Date selection) {
        review.deliveryDateEdit.setText(DateUtils.formatDate(selection));
    }
}
