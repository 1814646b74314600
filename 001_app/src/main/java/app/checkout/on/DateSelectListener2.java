/*
 * Reacts to the calendar picker for a DeliveryOrderFragment: the chosen day is shown as yyyy-MM-dd
 * and stored as selectedDate, then the date tabs are updated and the order list reloads.
 */
package app.checkout.on;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class DateSelectListener2 implements CalendarPickerDialog.DateSelectListener {
    public final DeliveryOrderFragment owner;

    public DateSelectListener2(DeliveryOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDateSelected(Date date) {
        owner.dateLabel.setText(DateUtils.format2(date, "yyyy-MM-dd"));
        owner.selectedDate = date;
        DeliveryOrderFragment.updateDateTabSelection(owner);
        owner.reloadOrderList();
    }

    @Override
    public void onRangeSelected(Date start, Date end) {
        owner.dateLabel.setText(DateUtils.format2(start, "yyyy-MM-dd"));
        owner.selectedDate = start;
        DeliveryOrderFragment.updateDateTabSelection(owner);
        owner.reloadOrderList();
    }
}
