/*
 * Copies a date chosen in the calendar dialog into the host sale item. Both callbacks format the
 * date, show it in productionDateEdit, store that text in the row's "dyyscrq" value and then pass
 * the row and that one field name to putEditRowValues.
 */
package app.ui.list;

import app.data.Row;
import app.util2.DateUtils;
import app.ui.dialog.CalendarPickerDialog;

import java.util.Date;

public class DeliveryDatePickListener implements CalendarPickerDialog.DateSelectListener {
    public final SaleItemView4 host;

    public DeliveryDatePickListener(SaleItemView4 saleItemView4) {
        this.host = saleItemView4;
    }
    @Override
    public void onDateSelected(Date date) {
        host.productionDateEdit.setText(DateUtils.formatDate(date));
        Row row = host.row;
        // The text is read back from the edit box so the row holds exactly what is displayed.
        String v = host.productionDateEdit.getText().toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = v;
        host.putEditRowValues(host.row, new String[]{"dyyscrq"});
    }

    @Override
    public void onRangeSelected(Date start, Date end) {
        // For a range, only the start date is used; the end date is ignored.
        host.productionDateEdit.setText(DateUtils.formatDate(start));
        Row row = host.row;
        String v = host.productionDateEdit.getText().toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = v;
        host.putEditRowValues(host.row, new String[]{"dyyscrq"});
    }
}
