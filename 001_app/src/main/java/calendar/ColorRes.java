package calendar;

import com.ixrilor.fenxiao.R;

/**
 * 日历控件用到的颜色资源。
 */
public final class ColorRes {
  /**
   * Calendar code refers to colors through these aliases of the app's R values.
   */
  public static final int company_background_line = R.color.company_background_line;
  public static final int date_calendar_title_background = R.color.date_calendar_title_background;
  public static final int date_calendar_week_background = R.color.date_calendar_week_background;
  public static final int productName_black = R.color.productName_black;
  public static final int white = R.color.white;

  private ColorRes() {
  }
}
