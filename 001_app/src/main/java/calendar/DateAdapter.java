/*
 * Builds a 42-day, Sunday-first month grid for a GridView and draws each day as a DayCell. A day
 * gets a highlight background when it matches selectedCalendar, and a dot when it falls on any
 * date in markedDates. The constructor works out every date once, so getView only reads days and
 * the shared calendars and makes a fresh cell on each call.
 */
package calendar;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import d.t.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateAdapter extends BaseAdapter {
  public Calendar monthCalendar;
  public Calendar selectedCalendar;
  public Calendar todayCalendar;
  public Calendar pickedCalendar;

  public ArrayList<Date> days;
  public Context context;

  public List<Date> markedDates;

  public DateAdapter(Context context, Calendar calendar, List<Date> markedDates) {
    this.monthCalendar = Calendar.getInstance();
    this.selectedCalendar = Calendar.getInstance();
    this.todayCalendar = Calendar.getInstance();
    this.pickedCalendar = Calendar.getInstance();

    // The caller's Calendar object itself is moved below, so after construction it points one day
    // past the last grid cell. todayCalendar copies its time first, before the move to the 1st.
    this.monthCalendar = calendar;
    todayCalendar.setTime(monthCalendar.getTime());
    this.context = context;
    this.monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

    // Steps back to the Monday of the first week (a Sunday maps to 6), and the extra -1 day lands
    // on a Sunday. For example, a 1st on Wednesday gives 4-2=2, so the calendar goes back two days
    // to Monday and one more to Sunday. A 1st on Sunday starts the grid a full week earlier.
    int firstDayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK) - 2;
    if (firstDayOfWeek < 0) firstDayOfWeek = 6;

    // 网格共 42 天（6 周），从周日开始
    this.monthCalendar.add(Calendar.DAY_OF_WEEK, -firstDayOfWeek);
    this.monthCalendar.add(Calendar.DAY_OF_MONTH, -1);

    ArrayList<Date> days = new ArrayList<Date>();
    for (int i = 1; i <= 42; i++) {
      days.add(this.monthCalendar.getTime());
      this.monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    this.days = days;
    this.markedDates = markedDates;
  }

  @Override
  public int getCount() {
    return this.days.size();
  }

  @Override
  public Object getItem(int position) {
    return this.days.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    Date date = this.days.get(position);
    DayCell dayCell = new DayCell(context, date, position, 0xFF0000, pickedCalendar, todayCalendar);
    if (JsonUtil.isSameDay(selectedCalendar.getTime(), date)) {
      dayCell.dayText.setTextColor(ContextCompat.getColor(dayCell.context, ColorRes.white));
      dayCell.lunarText.setTextColor(ContextCompat.getColor(dayCell.context, ColorRes.white));
      // This runs after DayCell has styled itself, so this background replaces the one DayCell
      // applies for pickedCalendar.
      dayCell.setBackgroundResource(DrawableRes.date_calendar_background_shape);
    }
    if (markedDates !=null){
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
      for (Date markedDate : markedDates) {
        if (simpleDateFormat.format(date).equals(simpleDateFormat.format(markedDate))) {
          dayCell.dotView.setVisibility(View.VISIBLE);
          break;
        }
      }
    }
    return dayCell;
  }

  @Override public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }
}
