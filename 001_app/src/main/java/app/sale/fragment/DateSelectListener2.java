/*
 * Receives the calendar picker's callbacks for a SaleDetailFragment2 and writes a chosen single
 * date, formatted by DateUtils.formatDate, into that fragment's dateEdit; range selections are
 * ignored.
 */
package app.sale.fragment;

import android.widget.TextView;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class DateSelectListener2 implements CalendarPickerDialog.DateSelectListener {

    public final SaleDetailFragment2 fragment;

    public DateSelectListener2(final SaleDetailFragment2 fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onDateSelected(final Date date) {
        TextView tv = this.fragment.dateEdit;
        tv.setText(DateUtils.formatDate(date));
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate) {

    }
}
