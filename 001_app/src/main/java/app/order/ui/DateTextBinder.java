/*
 * Writes the date picked in a calendar dialog into the order fragment's delivery date field as
 * formatted text. Range selections are ignored.
 */
package app.order.ui;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 选择日期后写入日期文本框
 */
public class DateTextBinder implements CalendarPickerDialog.DateSelectListener {
    /**
     * Fragment that owns deliveryDateEdit, the field onDateSelected writes to.
     */
    public final OrderEditFragment view;

    public DateTextBinder(OrderEditFragment view) {
        this.view = view;
    }

    @Override
    public void onDateSelected(Date date) {
        view.deliveryDateEdit.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onRangeSelected(Date start, Date end) {
    }
}
