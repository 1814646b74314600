/*
 * Builds one calendar day cell as a RelativeLayout: the day-of-month number on top, a small
 * lunar-date label below it and a hidden 8dp dot at the top right. Text colours set the day
 * matching todayCalendar apart from other days, and a day matching selectedCalendar gets white
 * text on a highlight background. Everything is set up in the constructor, and callers such as
 * DateAdapter show the dot afterwards through dotView.
 */
package calendar;

import androidx.core.content.ContextCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import d.t.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ViewConstructor") public class DayCell extends RelativeLayout {
  public Context context;
  public Date date;
  public int position;
  public int color;
  public TextView dayText;
  public TextView lunarText;
  public DotView dotView;
  public Calendar selectedCalendar;
  public boolean marked;
  public Calendar todayCalendar;

  public DayCell(Context context, Date date, int position, int color, Calendar selectedCalendar, Calendar todayCalendar) {
    super(context);
    this.context = context;
    this.date = date;
    this.position = position;
    this.color = color;
    this.selectedCalendar = selectedCalendar;
    this.marked = false;
    this.todayCalendar = todayCalendar;
    // The id is position plus color, so cells in one grid get distinct ids. dayText reuses the
    // same value, and lunarText's BELOW rule refers to it.
    setId(position + color);
    setGravity(Gravity.CENTER);
    setTag(this.date);

    Calendar c = Calendar.getInstance();
    c.setTime(this.date);

    dayText = new TextView(this.context);
    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    dayText.setGravity(Gravity.CENTER_HORIZONTAL);
    // Date.getDate returns the day of month, for example 5 for the fifth.
    int day = this.date.getDate();
    this.dayText.setText(String.valueOf(day));
    this.dayText.setId(this.position + this.color);
    this.addView(dayText, params);

    lunarText = new TextView(this.context);
    LayoutParams lunarParams = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lunarParams.addRule(RelativeLayout.BELOW, dayText.getId());
    lunarText.setGravity(Gravity.CENTER_HORIZONTAL);
    lunarText.setTextSize(9f);
    LunarDate dt = new LunarDate(c);
    String ld = dt.toString();
    lunarText.setText(ld);
    this.addView(lunarText, lunarParams);


    dotView = new DotView(this.context);
    int w = JsonUtil.dpToPx(this.context, 8f);
    LayoutParams dotParams = new LayoutParams(w, w);
    // The margins are raw pixels, while the dot's size of 8 is converted from dp.
    dotParams.setMargins(0, 4, 4, 0); // 设置标记点的位置(右上角)
    dotParams.addRule(ALIGN_PARENT_RIGHT);
    dotView.setVisibility(View.GONE);
    this.addView(dotView, dotParams);

    Date nowDate = this.todayCalendar.getTime();
    Date newDate = this.date;
    SimpleDateFormat simpleDateFormat = LunarDate.dateFormat;
    // 不是今日
    if (!simpleDateFormat.format(nowDate).equals(simpleDateFormat.format(newDate))) {
      dayText.setTextColor(ContextCompat.getColor(this.context, ColorRes.date_calendar_week_background));
    } else {
      dayText.setTextColor(ContextCompat.getColor(this.context, ColorRes.productName_black));
    }
    lunarText.setTextColor(ContextCompat.getColor(this.context, ColorRes.date_calendar_week_background));
    // This check comes after the today colour, so a selected day's white text overrides it.
    if (JsonUtil.isSameDay(selectedCalendar.getTime(), date)) {
      dayText.setTextColor(ContextCompat.getColor(this.context, ColorRes.white));
      lunarText.setTextColor(ContextCompat.getColor(this.context, ColorRes.white));
      this.setBackgroundResource(DrawableRes.date_calendar_choose_shape);
    }
    if (marked) {
      dotView.setVisibility(View.VISIBLE);
    }
  }
}
