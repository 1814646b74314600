/*
 * Opens a light date dialog seeded with the calendar view's current date. When the user confirms,
 * it moves that view to the chosen year and month and redraws it.
 */
package calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ixrilor.calendarview.CalendarView;

import java.util.Calendar;

public class DatePickerClickListener implements View.OnClickListener {
  public final CalendarView calendarView;

  public DatePickerClickListener(CalendarView calendarView) {this.calendarView = calendarView;}
  @Override
  public void onClick(View v) {
    int y = calendarView.calendar.get(Calendar.YEAR);
    int m = calendarView.calendar.get(Calendar.MONTH);
    int d = calendarView.calendar.get(Calendar.DAY_OF_MONTH);

    DatePickerDialog dialog = new DatePickerDialog(calendarView.context, AlertDialog.THEME_HOLO_LIGHT,
        new DatePickerDialog.OnDateSetListener() {

          @Override
          public void onDateSet(DatePicker datePicker, int y, int m, int d) {
            CalendarView calendarView = DatePickerClickListener.this.calendarView;
            // The day is read before the year and month change. The picked day d is not used, so
            // selectedCalendar keeps the view's previous day of month.
            int day = calendarView.calendar.get(Calendar.DAY_OF_MONTH);
            calendarView.calendar.set(Calendar.YEAR, y);
            calendarView.calendar.set(Calendar.MONTH, m);
            calendarView.selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
            calendarView.month = m;
            calendarView.year = y;
            calendarView.refresh();
          }
        }, y, m, d);
    // 隐藏日期选择器的第三个子视图
    ViewGroup group = (ViewGroup) ((ViewGroup) dialog.getDatePicker().getChildAt(0)).getChildAt(0);
    View child = group.getChildAt(2);
    if (child!=null) {
      child.setVisibility(View.GONE);
    }

    dialog.show();
  }
}
