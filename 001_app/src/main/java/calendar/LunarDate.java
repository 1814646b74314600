package calendar;

import android.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 农历日期：初一显示月份（如“正月”），其余日子显示日（如“初五”“廿三”）。
 */
public class LunarDate {
  /** 按天比较日期用的格式 */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

  private static final String[] DAY_DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
  private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月",
      "冬月", "腊月"};

  public final int month;
  public final int day;
  public final boolean leapMonth;

  public LunarDate(Calendar c) {
    ChineseCalendar lunar = new ChineseCalendar(c.getTime());
    // ICU months count from 0, so they are stored as 1–12, and month 1 maps to MONTHS[0], "正月".
    month = lunar.get(ChineseCalendar.MONTH) + 1;
    day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
    // In a leap month the number repeats the previous month, and this flag adds the "闰" prefix.
    leapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
  }

  public String monthName() {
    return (leapMonth ? "闰" : "") + MONTHS[month - 1];
  }

  public String dayName() {
    if (day == 10) {
      return "初十";
    }
    // Without these cases, 20 and 30 would come out as "廿十".
    if (day == 20) {
      return "二十";
    }
    if (day == 30) {
      return "三十";
    }
    String prefix = day < 10 ? "初" : day < 20 ? "十" : "廿";
    // For example, day 23 gives "廿" + DAY_DIGITS[2] = "廿三", and day 15 gives "十五".
    return prefix + DAY_DIGITS[(day - 1) % 10];
  }

  @Override
  public String toString() {
    return day == 1 ? monthName() : dayName();
  }
}
