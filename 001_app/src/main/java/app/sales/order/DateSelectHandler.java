/*
 * Handles dates from the calendar picker for DeliveryOrderFragment. Unless compareDays reports the
 * date as before today (-1), it fills the date field and the fragment's calendar, stores
 * daysBetween(date, now) through AppConfig.setDeviceCode and resyncs the date radio group. An
 * earlier date only shows a toast. A range is handled the same way using its start date.
 */
package app.sales.order;

import app.config.AppConfig;
import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class DateSelectHandler implements CalendarPickerDialog.DateSelectListener {
    public final DeliveryOrderFragment some;

    @Override
    public void onDateSelected(Date date) {
        if (DateUtils.compareDays(date, DateUtils.now()) != -1) {
            some.dateEdit.setText(DateUtils.formatDate(date));
            some.calendar.setTime(date);
            AppConfig.setDeviceCode("" + DateUtils.daysBetween(date, DateUtils.now()));
            some.syncDateRadio();
            return;
        }
        UiHelper.showToast("设置的时间不能小于当前时间！");
    }

    @Override
    public void onRangeSelected(Date date, Date date2) {
        // The end date of the range is ignored.
        if (DateUtils.compareDays(date, DateUtils.now()) != -1) {
            some.dateEdit.setText(DateUtils.formatDate(date));
            some.calendar.setTime(date);
            AppConfig.setDeviceCode("" + DateUtils.daysBetween(date, DateUtils.now()));
            some.syncDateRadio();
            return;
        }
        UiHelper.showToast("设置的时间不能小于当前时间！");
    }

    public DateSelectHandler(DeliveryOrderFragment deliveryOrderFragment) {
        this.some = deliveryOrderFragment;
    }
}
