/*
 * Formats, parses, compares and shifts dates, and reports the current time, which now() can anchor
 * to a server clock through the two offset fields. Text parsing goes through parseDate, which
 * picks a SimpleDateFormat pattern from the shape of the text and falls back to a fixed default
 * date instead of returning null. Most of the text-taking helpers inherit that fallback. Each call
 * builds its own SimpleDateFormat, so no formatter instance is shared between threads. Comparisons
 * use Calendar fields in the device's default time zone.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.widget.DatePicker;

import app.data.ResultSet;
import app.data.Row;
import app.util.bind.ValueHelper;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * 时间工具类 包含日期、时间的转换与比较等功能
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {
    /**
     * When nonzero, now() returns this value plus the elapsed-realtime milliseconds counted since
     * elapsedOffset, instead of the device wall clock; zero selects System.currentTimeMillis().
     */
    public static long serverTimeOffset;
    /**
     * Elapsed-realtime reading paired with serverTimeOffset. For example, serverTimeOffset
     * 1,000,000 and elapsedOffset 2,000, with elapsedRealtime now at 5,000, gives a time of
     * 1,003,000 ms.
     */
    public static long elapsedOffset;

    /**
     * 得到指定日期所在月份有多少天
     */
    public static int daysInMonth(Date date) {
        int monthDay = 0;
        // The month comes from formatting with "MM", so it is 1-based here: 4 means April.
        int month = Integer.parseInt(DateUtils.format2(date, "MM"));
        if (month == 4 || month == 6 || month == 9 || month == 11) {
            monthDay = 30;
        } else if (month == 2) {
            GregorianCalendar gc = (GregorianCalendar) Calendar.getInstance();
            gc.setTime(date);
            int year = gc.get(Calendar.YEAR);
            // && binds tighter than ||, so this reads as divisible by 400, or divisible by 4 but
            // not by 100. A year divisible by 100 but not by 400 therefore gets 28.
            if ((((year) % 400) == 0) || (((year) % 4) == 0) && (((year) % 100) != 0)) {
                monthDay = 29;
            } else {
                monthDay = 28;
            }
        } else {
            monthDay = 31;
        }
        return monthDay;
    }

    /**
     * 将日期字符串（含中文“M月d日”格式）转换为Date
     *
     * @param date 日期字符串
     * @return 转换为Date
     */
    public static Date parseDate(String date) {
        // A day-month text with 月 and 日 has no year, so the current calendar year is prefixed
        // before parsing; date must not be null.
        if (date.matches("\\d+月\\d+日")) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            date = year + "年" + date;
            return DateUtils.parseWithPattern(date, "yyyy年MM月dd日");
        }

        String format;
        // A T marks ISO-like text. Text longer than 25 characters is taken to include milliseconds
        // before the zone.
        if (date.contains("T")) {
            if (date.length() > 25) {
                format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            } else {
                format = "yyyy-MM-dd'T'HH:mm:ssZ";
            }
        } else {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        // This is checked after the T branch, so any text of at most 10 characters is read as a
        // date only. That includes the picker's unpadded year-M-d text, since the lenient parser
        // accepts single-digit months and days.
        if (date.length() <= 10) {
            format = "yyyy-MM-dd";
        }
        if (date.matches("\\d+月\\d+日")) {
            format = "MM月dd日";
        }

        // parseWithPattern returns null rather than throwing when the text does not match. Parsing
        // stops where the pattern ends, so trailing characters are ignored.
        Date ret = DateUtils.parseWithPattern(date, format);
        if (ret == null) {
            // Unreadable text yields the same fixed date that defaultDate() returns, so callers
            // never see null from this method.
            return DateUtils.parseDate("2000-01-01");
        }
        return ret;
    }

    /**
     * 返回当前时间字符串（yyyy-MM-dd HH:mm:ss）
     *
     * @return 转换结果
     */
    public static String getNowDateTime() {
        Date now = now();
        return DateUtils.format2(now, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getNowCompact() {
        Date now = now();
        return DateUtils.format2(now, "yyyyMMddHHmmss");
    }

    // 返回今天零点
    public static Date getToday() {
        // Formatting to a date-only text and parsing it back drops the time, giving local midnight
        // of the current, possibly server-adjusted, day.
        return DateUtils.parseDate(DateUtils.format2(now(), "yyyy-MM-dd"));
    }

    public static String getTodayString() {
        return DateUtils.format2(now(), "yyyy-MM-dd");
    }

    public static int compareDays(Date date, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // The calendar date decides first. Only on the same day do hour, minute and second decide,
        // and milliseconds are never compared.
        if (DateUtils.compareDate(c1, c2) != 0) {
            return DateUtils.compareDate(c1, c2);
        }
        if (c1.get(Calendar.HOUR_OF_DAY) > c2.get(Calendar.HOUR_OF_DAY)) {
            return 1;
        }
        if (c1.get(Calendar.HOUR_OF_DAY) < c2.get(Calendar.HOUR_OF_DAY)) {
            return -1;
        }
        if (c1.get(Calendar.MINUTE) > c2.get(Calendar.MINUTE)) {
            return 1;
        }
        if (c1.get(Calendar.MINUTE) < c2.get(Calendar.MINUTE)) {
            return -1;
        }
        if (c1.get(Calendar.SECOND) > c2.get(Calendar.SECOND)) {
            return 1;
        }
        if (c1.get(Calendar.SECOND) < c2.get(Calendar.SECOND)) {
            return -1;
        }
        return 0;
    }

    /**
     * Scans tables from index 1, skipping table 0, and reads only row 0 of each; rows whose year
     * and month are both 0 are ignored. The first usable row seeds both ends of the range and
     * later rows widen it, so isOK turns true only when at least two different year-month pairs
     * occur. The four bounds are written to vs even when nothing was found, as zeros.
     */
    public static boolean fillYearMonthRange(Row vs, ResultSet resultSet) {
        boolean isOK = false;
        int start_year = 0;
        int start_month = 0;
        int end_year = 0;
        int end_month = 0;
        for (int i = 1; i < resultSet.getTableCount(); i++) {
            Row row = resultSet.getTable(i).getRow(0);
            int year = row.getInt(row.table.getFieldIndex("year"));
            int month = row.getInt(row.table.getFieldIndex("month"));
            if (year != 0 || month != 0) {
                if (end_year == 0 && end_month == 0
                        && start_year == 0 && start_month == 0) {
                    end_year = row
                            .getInt(row.table.getFieldIndex("year"));
                    end_month = row.getInt(row.table
                            .getFieldIndex("month"));
                    start_year = row.getInt(row.table
                            .getFieldIndex("year"));
                    start_month = row.getInt(row.table
                            .getFieldIndex("month"));
                }
                // Compares year first, then month: month 9 of year Y is after month 5 of year Y,
                // and any month of year Y+1 is after both.
                if (year > end_year || year == end_year && month > end_month) {
                    end_year = year;
                    end_month = month;
                    isOK = true;
                }
                if (year < start_year || year == start_year
                        && month < start_month) {
                    start_year = year;
                    start_month = month;
                    isOK = true;
                }
            }
        }

        vs.setInt("startYear", start_year);
        vs.setInt("startMonth", start_month);
        vs.setInt("endYear", end_year);
        vs.setInt("endMonth", end_month);
        return isOK;
    }

    public static String getChineseWeekday(Date c) {
        String Week = "";
        Calendar c1 = Calendar.getInstance();
        c1.setTime(c);
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting 1 maps Sunday to case 0 and
        // Saturday to case 6.
        int w = c1.get(Calendar.DAY_OF_WEEK) - 1;
        switch (w) {
            case 0:
                Week = "星期日";
                break;
            case 1:
                Week = "星期一";
                break;
            case 2:
                Week = "星期二";
                break;
            case 3:
                Week = "星期三";
                break;
            case 4:
                Week = "星期四";
                break;
            case 5:
                Week = "星期五";
                break;
            case 6:
                Week = "星期六";
                break;
        }
        return Week;
    }

    /**
     * 得到指定年与月份有多少天
     */
    public static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // month is Calendar's 0-based month, so 1 means February, unlike daysInMonth(Date).
        calendar.set(year, month, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);// 设为当月一号
        // roll changes only the day field and does not carry into the month, so rolling day 1 back
        // by one wraps to the month's last day, for example 31 for month 0.
        calendar.roll(Calendar.DAY_OF_MONTH, -1);// 在当月内回滚一天,得到当月最后一天
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 比较两个日期对象的年月日
     *
     * @param c1 日期1
     * @param c2 日期2
     * @return 0 代表相等 1大于 -1小于
     */
    public static int compareDate(Calendar c1, Calendar c2) {
        // Compares year, then month, then day of month in the default time zone; the time of day
        // is ignored.
        if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            return 1;
        } else if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
            return -1;
        } else {
            if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) {
                return 1;
            } else if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH)) {
                return -1;
            } else {
                if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)) {
                    return 1;
                } else if (c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    public static String getWeekDay(String s) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            // Only yyyy-MM-dd text is accepted; unparseable text logs the error and returns an
            // empty string.
            c.setTime(format.parse(s));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Exactly one of the checks below matches and appends the single weekday character.
        String weekday = "周";
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            weekday += "日";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            weekday = ValueHelper.concatStrings(weekday, "一");
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
            weekday = ValueHelper.concatStrings(weekday, "二");
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
            weekday = ValueHelper.concatStrings(weekday, "三");
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
            weekday = ValueHelper.concatStrings(weekday, "四");
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
            weekday = ValueHelper.concatStrings(weekday, "五");
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            weekday = ValueHelper.concatStrings(weekday, "六");
        return weekday;
    }

    public static String format2(Date date, String format) {
        // A new formatter is built for each call because SimpleDateFormat holds mutable state and
        // is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    public static Date now() {
        long time;
        if (serverTimeOffset == 0) {
            time = System.currentTimeMillis();
        } else {
            // elapsedRealtime keeps counting when the user changes the wall clock, so the derived
            // time stays tied to the server anchor.
            time = (serverTimeOffset + SystemClock.elapsedRealtime()
                    - elapsedOffset);
        }

        return new Date(time);
    }

    // 从 DatePicker 获取日期
    public static Date getDateFromPicker(DatePicker datePicker) {
        // DatePicker months are 0-based, hence the +1. The text is unpadded, so parseDate reads it
        // through its date-only branch for texts of at most 10 characters.
        String dateString = datePicker.getYear() + "-"
                + (datePicker.getMonth() + 1) + "-"
                + datePicker.getDayOfMonth();
        return DateUtils.parseDate(dateString);
    }

    public static Date parseWithPattern(String dateString, String format) {
        SimpleDateFormat myFormat = new SimpleDateFormat(format);

        // This ParsePosition overload returns null on failure instead of throwing ParseException.
        return myFormat.parse(dateString, new ParsePosition(0));
    }

    /**
     * 增加天数/减少天数
     *
     * @param date      时间基准
     * @param dateCount 要增加的天数
     */
    public static Date addDays(Date date, int dateCount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries into month and year, so adding 1 to a month's last day gives the
        // first day of the next month. Negative counts subtract.
        c.add(Calendar.DATE, dateCount);
        return c.getTime();
    }

    /**
     * 只比较两个日期的年月日
     *
     * @param date1 时间1
     * @param date2 时间2
     * @return date1>date2 => 1 ;date1<date2 => -1 ;等于 => 0
     */
    public static int compareDateOnly(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return DateUtils.compareDate(c1, c2);
    }

    /**
     * 随机8位数字
     */
    public static String randomCode() {
        Random random = new Random();
        // nextInt(100000000) returns 0 to 99,999,999, so the result has at most 8 digits.
        String code = random.nextInt(100000000) + "";
        int len = code.length();
        // Left-pads with zeros to exactly 8 digits: 4521 has length 4, so four zeros are prefixed,
        // giving "00004521". len is taken once before the loop, so the count does not shrink as
        // code grows.
        if (len < 8) {
            for (int i = 1; i <= 8 - len; i++)
                code = ValueHelper.concatStrings("0", code);
        }
        return code;
    }

    // 时间转换字符串
    public static String formatDate(Date date) {
        String formatStr = "yyyy-MM-dd";
        return DateUtils.format2(date, formatStr);
    }

    /**
     * 加毫秒
     */
    public static Date addMillis(Date date, int millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    public static long daysBetween(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null) {
            return 0;
        }
        long days = 0;
        SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Both dates are cut to local midnight by formatting and reparsing, so the time of day
            // does not count.
            fromDate = dataformat.parse(formatDate(fromDate));
            toDate = dataformat.parse(formatDate(toDate));
            long from = fromDate.getTime();
            long to = toDate.getTime();
            // The result is fromDate minus toDate, so it is positive when fromDate is later: three
            // days later gives 3. The division truncates toward zero.
            days = (from - to) / (1000 * 60 * 60 * 24);
        } catch (ParseException e) {

        }
        return days;

    }

    public static String formatDateTime(Date date) {
        String formatStr = "yyyy-MM-dd HH:mm:ss";
        return DateUtils.format2(date, formatStr);
    }

    public static Date defaultDate() {
        return DateUtils.parseDate("2000-01-01");
    }

    public static Date addSeconds(Date date, int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    public static boolean isSameDay(Date postDate, Date currentDate) {
        // Both dates are cut to local midnight before the difference is taken, so any two times on
        // the same calendar day give 0.
        postDate = DateUtils.parseDate(DateUtils.formatDate(postDate));
        currentDate = DateUtils.parseDate(DateUtils.formatDate(currentDate));

        long between_days = (currentDate.getTime() - postDate.getTime())
                / (1000 * 3600 * 24);
        return between_days == 0;
    }

    /** Compares two date texts (yyyy-MM-dd [HH:mm:ss]) as dates and times. */
    public static int compareDates(String date1, String date2) {
        // Each text goes through parseDate, so unreadable text compares as the fallback date.
        // Seconds count, but milliseconds do not.
        return DateUtils.compareDays(DateUtils.parseDate(date1), DateUtils.parseDate(date2));
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link DateUtils#compareDays}. */
    public static int compareDateTime(Date date, Date date2) {
        return compareDays(date, date2);
    }

    /** Same as {@link DateUtils#getTodayString}. */
    public static String currentDate() {
        return getTodayString();
    }

    /** Same as {@link DateUtils#getNowDateTime}. */
    public static String currentDateTime() {
        return getNowDateTime();
    }

    /** Same as {@link DateUtils#getNowDateTime}. */
    public static String currentTime() {
        return getNowDateTime();
    }

    /** Same as {@link DateUtils#format2}. */
    public static String format(Date date, String format) {
        return format2(date, format);
    }

    /** Same as {@link DateUtils#formatDate}. */
    public static String format(Date date) {
        return formatDate(date);
    }

    /** Same as {@link DateUtils#getNowDateTime}. */
    public static String getNowString() {
        return getNowDateTime();
    }

    /** Same as {@link DateUtils#getChineseWeekday}. */
    public static String getWeekName(Date c) {
        return getChineseWeekday(c);
    }

    /** Same as {@link DateUtils#getChineseWeekday}. */
    public static String getWeekOfDate(Date c) {
        return getChineseWeekday(c);
    }

    /** Same as {@link DateUtils#isSameDay}. */
    public static boolean isSameDate(Date postDate, Date currentDate) {
        return isSameDay(postDate, currentDate);
    }

    /** Same as {@link DateUtils#now}. */
    public static Date nowDate() {
        return now();
    }

    /** Same as {@link DateUtils#parseDate}. */
    public static Date parse(String date) {
        return parseDate(date);
    }

    /** Same as {@link DateUtils#addDays}. */
    public static Date plus(Date date, int dateCount) {
        return addDays(date, dateCount);
    }

    /** Same as {@link DateUtils#formatDateTime}. */
    public static String toDateTimeString(Date date) {
        return formatDateTime(date);
    }

    /** Same as {@link DateUtils#getTodayString}. */
    public static String today() {
        return getTodayString();
    }

    /** Same as {@link DateUtils#getTodayString}. */
    public static String todayText() {
        return getTodayString();
    }

    /** Same as {@link DateUtils#getNowDateTime}. */
    public static String format2() {
        return getNowDateTime();
    }

    /** The date of the text moved by the number of days. */
    public static Date addDays(String date, int dateCount) {
        return addDays(parseDate(date), dateCount);
    }

    public static boolean isSameDay(Date postDate, String currentDate) {
        // The text goes through parseDate, so unreadable text is treated as the fallback date.
        return isSameDay(postDate, parseDate(currentDate));
    }

    /** The date text in the pattern. */
    public static String format2(String date, String format) {
        return format2(parseDate(date), format);
    }

    /** The date text as yyyy-MM-dd. */
    public static String formatDate(String date) {
        return formatDate(parseDate(date));
    }

    /** Same as {@link DateUtils#formatDate}. */
    public static String formatShortDate(Date date) {
        return formatDate(date);
    }
}
