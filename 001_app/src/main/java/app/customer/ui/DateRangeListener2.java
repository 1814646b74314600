/*
 * Applies dates chosen in a calendar picker to a query fragment: it writes them as yyyy-MM-dd into
 * the fragment's two text views, copies them into StockOutChildFragment's static startDate and
 * endDate, and refreshes the list adapter. A single picked date replaces only the start date and
 * is rejected with a message when it falls after the end date already shown.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class DateRangeListener2 implements CalendarPickerDialog.DateSelectListener {
    public final CalendarQueryFragment host;

    public DateRangeListener2(CalendarQueryFragment host) {
        this.host = host;
    }

    @Override
    public void onDateSelected(Date date) {
        // countView holds the current end date; since before is strict, a start date equal to the
        // end date is accepted.
        Date end = DateUtils.parseDate(host.countView.getText().toString());
        if (end.before(date)) {
            String msg = host.activity.getResources().getString(R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(host.getActivity(), msg, new Object[0]);
            return;
        }

        String d = DateUtils.format2(date, "yyyy-MM-dd");
        host.summaryView.setText(d);
        // Static field, so the new start date is seen by every StockOutChildFragment, not only
        // this host.
        StockOutChildFragment.startDate = d;
        host.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRangeSelected(Date earliestDate, Date latestDate) {
        String d1 = DateUtils.format2(earliestDate, "yyyy-MM-dd");
        String d2 = DateUtils.format2(latestDate, "yyyy-MM-dd");
        host.summaryView.setText(d1);
        host.countView.setText(d2);
        StockOutChildFragment.startDate = d1;
        StockOutChildFragment.endDate = d2;
        host.listAdapter.notifyDataSetChanged();
    }
}
