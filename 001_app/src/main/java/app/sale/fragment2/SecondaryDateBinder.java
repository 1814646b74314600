/*
 * Calendar dialog callback that formats a single chosen date with DateUtils and writes it into the
 * gift edit fragment's delivery-date field. Range selections are ignored.
 */
package app.sale.fragment2;

import app.util2.DateUtils;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class SecondaryDateBinder implements CalendarPickerDialog.DateSelectListener {
    public final GiftSaleEditFragment detail;

    public SecondaryDateBinder(GiftSaleEditFragment view) { this.detail = view; }

    @Override public void onRangeSelected(Date start, Date end) {}

    @Override
    public void onDateSelected(Date selection) {
        detail.deliveryDateEdit.setText(DateUtils.formatDate(selection));
    }
}
