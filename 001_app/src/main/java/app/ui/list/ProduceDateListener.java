/*
 * Feeds a date chosen in CalendarPickerDialog into a PromotionSaleRowView. The formatted date goes
 * into etExpiryDate, that text is stored in the row's dyyscrq field, and putEditRowValues copies
 * the field to the edit row.
 */
package app.ui.list;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 生产日期
 *
 */
public class ProduceDateListener implements CalendarPickerDialog.DateSelectListener {
    public final PromotionSaleRowView page;

    public ProduceDateListener(PromotionSaleRowView page) {
        this.page = page;
    }

    @Override
    public void onDateSelected(Date date) {
        page.etExpiryDate.setText(DateUtils.formatDate(date));
        page.row.values[page.row.table.getFieldIndex("dyyscrq")] = page.etExpiryDate.getText().toString();
        page.putEditRowValues(page.row, new String[]{"dyyscrq"});
    }

    @Override
    public void onRangeSelected(Date date,Date date2) {
        // For a range, only the first date is used and the second is ignored.
        page.etExpiryDate.setText(DateUtils.formatDate(date));
        page.row.values[page.row.table.getFieldIndex("dyyscrq")] = page.etExpiryDate.getText().toString();
        page.putEditRowValues(page.row, new String[]{"dyyscrq"});
    }
}
