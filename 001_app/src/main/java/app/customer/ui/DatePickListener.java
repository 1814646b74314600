/*
 * Handles dates picked in a calendar dialog for a CalendarQueryFragment, whose summaryView holds
 * the begin date and countView the end date, both as yyyy-MM-dd text. Each accepted pick also
 * writes into StockOutChildFragment's static startDate and endDate, which is state shared across
 * screens, and then refreshes the fragment's list.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Date;

public class DatePickListener implements CalendarPickerDialog.DateSelectListener {
    public final CalendarQueryFragment fragment;

    @Override
    public void onDateSelected(Date paramDate)
    {
        // The begin date is parsed back from the on-screen text, so that text must stay in the
        // format DateUtils.parseDate reads.
        Date beginDate = DateUtils.parseDate(this.fragment.summaryView.getText().toString());
        // An end date earlier than the begin date shows a message and leaves both the view and the
        // shared end date unchanged. The same day passes, because before() is strict.
        if (paramDate.before(beginDate)) {
            String msg = this.fragment.activity.getResources().getString( R.string.end_date_must_big_than_begin_date);
            UiHelper.showMessage(this.fragment.getActivity(), msg, new Object[0]);
            return ;
        }
        String date = DateUtils.format2(paramDate,"yyyy-MM-dd");
        this.fragment.countView.setText(date);
        StockOutChildFragment.endDate = date;
        this.fragment.listAdapter.notifyDataSetChanged();
        return ;
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate)
    {
        // A range pick sets both ends without the ordering check used for single picks.
        String begin = DateUtils.format2(startDate, "yyyy-MM-dd");
        String end = DateUtils.format2(endDate,"yyyy-MM-dd");
        this.fragment.summaryView.setText(begin);
        this.fragment.countView.setText(end);
        StockOutChildFragment.startDate = begin;
        StockOutChildFragment.endDate = end;
        this.fragment.listAdapter.notifyDataSetChanged();
    }

    public DatePickListener(CalendarQueryFragment fm) {
        this.fragment = fm;
    }
}
