/*
 * Date callback for SaleItemFragment2 that writes the chosen date, formatted by
 * DateUtils.formatDate, into the owner's arrival-date field. Range selections are ignored.
 */
package app.order.ui;

import app.ui.dialog.DateSelectListener;
import app.util2.DateUtils;

import java.util.Date;

public class SecondaryDateListener implements DateSelectListener {

    public final SaleItemFragment2 owner;

    public SecondaryDateListener(SaleItemFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onDateSelected(Date selectedDate) {
        owner.arrivalDateEdit.setText(DateUtils.formatDate(selectedDate));
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {
    }
}
