/*
 * Applies a date chosen in the calendar dialog to a PendingSplitFragment: the label shows it as
 * yyyy-MM-dd, the cached pendingTable is dropped and the date is stored, and only then are the
 * radio group synced and the list refreshed, so both steps see the new date.
 */
package app.checkout.on;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 自定义日期控件的回调函数
 */
public class DatePickerCallback implements CalendarPickerDialog.DateSelectListener {

    public final PendingSplitFragment owner;

    @Override
    public void onDateSelected(Date date) {
        owner.dateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
        owner.pendingTable = null;
        owner.selectedDate = date;
        PendingSplitFragment.syncDateRadio(owner);
        owner.refreshFromCache();
    }

    @Override
    public void onRangeSelected(Date dateFrom, Date dateTo) {
        owner.dateText.setText(DateUtils.format2(dateFrom, "yyyy-MM-dd"));
        owner.pendingTable = null;
        // A range is reduced to its start date; dateTo is not used.
        owner.selectedDate = dateFrom;
        PendingSplitFragment.syncDateRadio(owner);
        owner.refreshFromCache();
    }

    public DatePickerCallback(PendingSplitFragment owner) {
        this.owner = owner;
    }
}
