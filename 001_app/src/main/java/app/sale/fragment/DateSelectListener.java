/*
 * Writes a date picked in the calendar dialog into the fragment's delivery date field, formatted
 * by DateUtils.formatDate, and ignores range selections.
 */
package app.sale.fragment;

import java.util.Date;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

public class DateSelectListener implements CalendarPickerDialog.DateSelectListener
{
    public final SaleEntryFragment fragment;

    public DateSelectListener(SaleEntryFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Date date)
    {
        fragment.deliveryDateInput.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onRangeSelected(Date from, Date to) {

    }
}
