/*
 * Passes dates picked in the calendar dialog to the visit fragment: a single pick and a range both
 * set its selected date and then reload its visit stats.
 */
package app.customer.ui;

import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class DateChangeListener implements CalendarPickerDialog.DateSelectListener {

    public final VisitPathFragment owner;

    @Override
    public void onDateSelected(Date date) {
        owner.selectedDate = date;
        owner.loadVisitStats();
    }

    @Override
    public void onRangeSelected(Date date, Date date1) {
        owner.selectedDate = date;
        owner.loadVisitStats();
    }

    public DateChangeListener(VisitPathFragment owner) {
        this.owner = owner;
    }
}
