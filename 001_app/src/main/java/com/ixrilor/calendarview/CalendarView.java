/*
 * Builds a month calendar widget in code. It has a title bar with previous and next buttons, a
 * seven-column weekday header, a thin rule, and a ViewFlipper that holds three day grids for the
 * previous, current and next month. The field calendar sets which month is shown. refresh rebuilds
 * all three grids and their adapters from it, relabels the buttons and title, and reports a 42-day
 * range to changedListener. A horizontal fling on a grid goes through gestureDetector to onFling,
 * which flips the ViewFlipper and moves month and year; the grids are rebuilt only when the
 * incoming animation ends. A single tap copies the tapped date into selectedCalendar, which all
 * three adapters share, and reports it to itemClickListener.
 */
package com.ixrilor.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import d.t.JsonUtil;

import calendar.ColorRes;
import calendar.DatePickerClickListener;
import calendar.DateAdapter;
import calendar.DayGridView;
import calendar.DrawableRes;
import calendar.NextMonthClickListener;
import calendar.PrevMonthClickListener;
import calendar.WeekdayHeaderAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own gestures and animations: each grid forwards touches to onTouch, and each of
 * the four slide animations calls back into onAnimationEnd.
 */
public class CalendarView extends LinearLayout implements View.OnTouchListener, Animation.AnimationListener,
        GestureDetector.OnGestureListener {

    /**
     * 系统上下文环境
     */
    public Context context;

    /**
     * 监听手势的申明
     */
    public GestureDetector gestureDetector = null;

    /**
     * 日历对象
     */
    public Calendar calendar = Calendar.getInstance();

    /**
     * 选择的日历对象
     */
    public Calendar selectedCalendar = Calendar.getInstance();

    /**
     * 向左移出屏幕动画
     */
    public Animation outToLeft;

    /**
     * 从右侧移入屏幕动画
     */
    public Animation inFromRight;

    /**
     * 向右移出屏幕动画
     */
    public Animation outToRight;

    /**
     * 从左侧移入屏幕动画
     */
    public Animation inFromLeft;

    /**
     * 滑动距离阈值
     */
    private static final int minDistance = 120;

    /**
     * 滑动速度阈值
     */
    private static final int minVelocity = 200;

    /**
     * 当前日历月份
     */
    public int month = 0;

    /**
     * 当前日历年数
     */
    public int year = 0;

    /**
     * 屏幕宽度，单位像素
     */
    public int screenWidth;

    /**
     * 日历顶部显示的年份，例如2018年09月
     */
    public TextView titleView;

    /**
     * 前一月份按钮
     */
    public Button prevButton = null;

    /**
     * 下一月份按钮
     */
    public Button nextButton = null;

    /**
     * 日历屏幕当前显示网格
     */
    public GridView currentGrid;

    /**
     * 日历屏幕前一页显示网格
     */
    public GridView prevGrid;

    /**
     * 日历屏幕后一页显示网格
     */
    public GridView nextGrid;

    /**
     * 屏幕可扇动对象
     */
    public ViewFlipper flipper;

    /**
     * 日历月份改变监听器
     */
    public OnCalendarViewChangedListener changedListener;

    /**
     * 日历格点击监听器
     */
    public OnCalendarViewItemClickedListener itemClickListener;

    /**
     * 标记日期
     */
    public final List<Date> markDates;

    /**
     * The three adapters are replaced on every refresh; onSingleTapUp and setMarkDates notify all
     * three of them.
     */
    public DateAdapter currentAdapter;
    public DateAdapter prevAdapter;
    public DateAdapter nextAdapter;
    /**
     * A vertical column that holds, in order, the title bar, the weekday header, the rule and the
     * flipper.
     */
    public LinearLayout container;

    /**
     * 构造方法
     */
    public CalendarView(Context context) {
        // Passes a null attribute set, so a widget built in code goes through the same setup as
        // one inflated from XML.
        this(context, null);
    }

    /**
     * 构造方法
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Created once and handed to every DateAdapter that refresh builds, so all grids read the
        // same list.
        markDates = new ArrayList<Date>();

        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;

        // Each slide moves one full screen width and lasts 400 ms. Only the two in-animations
        // cause a refresh when they end.
        inFromRight = new TranslateAnimation(screenWidth, 0, 0, 0);
        inFromRight.setDuration(400);
        inFromRight.setAnimationListener(this);
        outToLeft = new TranslateAnimation(0, -screenWidth, 0, 0);
        outToLeft.setDuration(400);
        outToLeft.setAnimationListener(this);
        inFromLeft = new TranslateAnimation(-screenWidth, 0, 0, 0);
        inFromLeft.setDuration(400);
        inFromLeft.setAnimationListener(this);
        outToRight = new TranslateAnimation(0, screenWidth, 0, 0);
        outToRight.setDuration(400);
        outToRight.setAnimationListener(this);

        gestureDetector = new GestureDetector(this.context, this);

        // Set to the 1st before month and year are read. The offset is the 1st's distance from
        // Monday: Monday gives 0, Sunday gives -1 and then 6.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.month = calendar.get(Calendar.MONTH);
        this.year = calendar.get(Calendar.YEAR);
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (day_of_week < 0) {
            day_of_week = 6;
        }
        // Moves calendar forward by that offset; for example, a 1st on a Wednesday gives 2 and
        // lands on the 3rd. The offset is at most 6 days, so calendar stays in the same month.
        calendar.add(Calendar.DAY_OF_WEEK, day_of_week);


        setOrientation(LinearLayout.HORIZONTAL);
        
        container = new LinearLayout(this.context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        RelativeLayout rLayout = new RelativeLayout(this.context);
        // JsonUtil.dpToPx turns dp into pixels; the title bar is 40 of those units tall.
        LinearLayout.LayoutParams rLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, JsonUtil.dpToPx(this.context, 40));
        // The 20 px bottom margin is in raw pixels, unlike the height, which is converted from dp.
        rLayoutLp.setMargins(0, 0, 0, 20);
        rLayout.setLayoutParams(rLayoutLp);
        container.addView(rLayout);


        titleView = new TextView(this.context);
        RelativeLayout.LayoutParams titleViewLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleViewLp);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundResource(DrawableRes.date_calendar_title_selector);
        titleView.setTextSize(18);
        titleView.setFocusableInTouchMode(true);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setHorizontallyScrolling(true);
        // refresh, called at the end of this constructor, overwrites this text with the shown
        // month.
        titleView.setText("2014年9月");
        rLayout.addView(titleView);

        int padding_in_dp = 6;  // 6 dips
        // This converted value is used only as the text size of the two month buttons.
        int padding_in_px = JsonUtil.dpToPx(this.context, padding_in_dp);

        titleView.setOnClickListener(new DatePickerClickListener(this));

        prevButton = new Button(this.context);
        prevButton.setText("上个月");
        prevButton.setTextColor(Color.WHITE);
        prevButton.setTextSize(padding_in_px);
        prevButton.setBackgroundResource(DrawableRes.date_calendar_title_left_selector);
        RelativeLayout.LayoutParams prevButtonLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prevButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButtonLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        prevButton.setLayoutParams(prevButtonLp);
        prevButton.setOnClickListener(new PrevMonthClickListener(this));
        rLayout.addView(prevButton);

        nextButton = new Button(this.context);
        nextButton.setText("下个月");
        nextButton.setTextColor(Color.WHITE);
        nextButton.setTextSize(padding_in_px);
        nextButton.setBackgroundResource(DrawableRes.date_calendar_title_right_selector);
        RelativeLayout.LayoutParams nextButtonLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nextButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButtonLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        nextButton.setLayoutParams(nextButtonLp);
        nextButton.setOnClickListener(new NextMonthClickListener(this));
        rLayout.addView(nextButton);

        GridView weekdayHeader = new GridView(this.context);
        weekdayHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekdayHeader.setNumColumns(7);
        weekdayHeader.setGravity(Gravity.CENTER_VERTICAL);
        weekdayHeader.setVerticalSpacing(1);
        weekdayHeader.setHorizontalSpacing(1);
        // The left padding is half of what remains when the width is divided into 7 columns. For
        // example, a width of 1080 gives 1080 - 154*7 = 2, so the padding is 1.
        weekdayHeader.setPadding((this.screenWidth - this.screenWidth / 7 * 7) / 2, 0, 0, 0);
        weekdayHeader.setAdapter(new WeekdayHeaderAdapter(this.context));
        container.addView(weekdayHeader);

        LinearLayout redLine = new LinearLayout(this.context);
        redLine.setBackgroundColor(ContextCompat.getColor(context, ColorRes.company_background_line));
        LinearLayout.LayoutParams redLineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        redLineLp.setMargins(0, 10, 0, 20);
        container.addView(redLine, redLineLp);

        flipper = new ViewFlipper(this.context);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.BELOW, 66);
        container.addView(flipper, rl);

        // Fills the flipper and sets the labels. changedListener is still null at this point, so
        // no range is reported during construction.
        this.refresh();
    }

    /**
     * 获取开始日期和结束日期
     */
    public List<Date> computeDateRange(Calendar cal) {
        // Works on a copy, so the passed calendar is left unchanged; the time of day carries over
        // from it.
        Calendar cloneCal = Calendar.getInstance();
        cloneCal.setTime(cal.getTime());
        cloneCal.set(Calendar.DAY_OF_MONTH, 1);
        int day_of_week = cloneCal.get(Calendar.DAY_OF_WEEK) - 2;
        if (day_of_week < 0) {
            day_of_week = 6;
        }
        // Steps back to the Monday on or before the 1st, and then one more day to the Sunday
        // before it. For example, a 1st on a Wednesday goes back 2 days and then 1 more.
        cloneCal.add(Calendar.DAY_OF_WEEK, -day_of_week);
        cloneCal.add(Calendar.DAY_OF_MONTH, -1);

        List<Date> dateRange = new ArrayList<Date>();
        dateRange.add(cloneCal.getTime());
        // The end is 42 days (six weeks) after the start, so the returned list always holds
        // exactly two dates: start, then end.
        cloneCal.add(Calendar.DAY_OF_MONTH, 42);
        dateRange.add(cloneCal.getTime());

        return dateRange;
    }

    /**
     * 上个月
     */
    public final void previousMonth() {
        month--;
        if (month == -1) {
            month = 11;
            year--;
        }

        // The day is set to 1 before the month changes, so a day such as the 31st cannot roll over
        // when the new month is shorter. This method, like nextMonth, does not rebuild the grids;
        // within this class, onAnimationEnd does that by calling refresh.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
    }

    /**
     * 下个月
     */
    public final void nextMonth() {
        month++;
        if (month == 12) {
            month = 0;
            year++;
        }

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        // Finds the cell under the tap in the current grid only. The existing id rule then turns
        // that position into the cell view.
        int position = currentGrid.pointToPosition(eventX, eventY);

        // 日期单元格的 id 为位置加 16711680
        ViewGroup container = (ViewGroup) currentGrid.findViewById(position + 16711680);
        if (container != null) {
            // A cell without a Date tag is ignored.
            if (container.getTag() == null) {
                return false;
            }
            Date date = (Date) container.getTag();
            // The same selectedCalendar object is given to all three adapters, so the selection
            // stays right whichever grid comes into view next.
            selectedCalendar.setTime(date);
            currentAdapter.selectedCalendar = selectedCalendar;
            currentAdapter.notifyDataSetChanged();
            prevAdapter.selectedCalendar = selectedCalendar;
            prevAdapter.notifyDataSetChanged();
            nextAdapter.selectedCalendar = selectedCalendar;
            nextAdapter.notifyDataSetChanged();
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(this, date);
            }
        }

        // Always returns false, whether or not a date was picked.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A fling that drifts more than 250 px vertically is not treated as a month change.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }
            // Finger moving left: nextGrid comes in from the right. Finger moving right:
            // showPrevious wraps to prevGrid, which refresh added last. Any exception on this path
            // also returns false.
            if ((e1.getX() - e2.getX()) > minDistance && Math.abs(velocityX) > minVelocity) {
                this.flipper.setInAnimation(this.inFromRight);
                this.flipper.setOutAnimation(this.outToLeft);
                this.flipper.showNext();
                this.nextMonth();
                return true;
            } else if ((e2.getX() - e1.getX()) > minDistance && Math.abs(velocityX) > minVelocity) {
                this.flipper.setInAnimation(this.inFromLeft);
                this.flipper.setOutAnimation(this.outToRight);
                this.flipper.showPrevious();
                this.previousMonth();
                return true;
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // nothing
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // nothing
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result, so the grid gets the touch only when no gesture listener
        // method has used it.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both the in and the out animation of a flip end here. Checking only the in-animations
        // keeps refresh to once per flip.
        if (inFromLeft == animation || inFromRight == animation) {
            refresh();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    public List<Date> getStartAndEndDate() {
        return computeDateRange(this.calendar);
    }

    /**
     * 重建前、当前、后三页日历网格，并刷新按钮和标题
     */
    public final void refresh() {

        // previous
        Calendar current = Calendar.getInstance();
        // Each grid gets its own Calendar copied from calendar, moved one month back or forward,
        // so the adapters do not share or change the anchor.
        current.setTime(calendar.getTime());
        prevGrid = new DayGridView(context);
        current.add(Calendar.MONTH, -1);
        prevAdapter = new DateAdapter(this.context, current, markDates);
        prevGrid.setAdapter(prevAdapter);
        prevGrid.setId(55);

        // current
        Calendar current0 = Calendar.getInstance();
        current0.setTime(calendar.getTime());
        currentGrid = new DayGridView(context);
        currentAdapter = new DateAdapter(this.context, current0, markDates);
        currentGrid.setAdapter(currentAdapter);
        currentGrid.setId(55);

        // next
        Calendar current2 = Calendar.getInstance();
        current2.setTime(calendar.getTime());
        nextGrid = new DayGridView(context);
        current2.add(Calendar.MONTH, 1);
        nextAdapter = new DateAdapter(this.context, current2, markDates);
        nextGrid.setAdapter(nextAdapter);
        nextGrid.setId(55);

        prevGrid.setOnTouchListener(this);
        currentGrid.setOnTouchListener(this);
        nextGrid.setOnTouchListener(this);

        // Re-adding the current grid first puts it back at index 0. After that, showNext reaches
        // nextGrid and showPrevious wraps to prevGrid again.
        if (this.flipper.getChildCount() != 0) {
            this.flipper.removeAllViews();
        }
        flipper.addView(currentGrid);
        flipper.addView(nextGrid);
        flipper.addView(prevGrid);

        // m is zero-based, so m is the number of the month before it, counted from 1. For example,
        // m = 4 gives "4月". January (m = 0) uses the year before and 12.
        int m = calendar.get(Calendar.MONTH);
        prevButton.setText((m < 1) ? new StringBuilder().append(calendar.get(Calendar.YEAR) - 1).append("年12月").toString() : new StringBuilder().append(m).append("月").toString());
        // m + 2 is the month after it, counted from 1. December (m = 11) gives 13, which switches
        // to January of the next year.
        if (m + 2 > 12) {
            nextButton.setText(new StringBuilder().append(calendar.get(Calendar.YEAR) + 1).append("年1月").toString());

        } else {
            nextButton.setText(new StringBuilder().append(m + 2).append("月").toString());
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Pads the month to two digits; month index 2 gives "03".
        String tmpMonth = new DecimalFormat("00").format(month);
        String text = new StringBuilder().append(year).append("年").append(tmpMonth).append("月").toString();
        titleView.setText(text);

        if (changedListener != null) {
            List<Date> dateRange = computeDateRange(this.calendar);
            changedListener.onDateRangeChanged(this, dateRange.get(0), dateRange.get(1));
        }
    }

    /**
     * 设置标记日期
     */
    public void setMarkDates(final List<Date> markDates) {

        // Copies into the existing final list instead of replacing it, so the adapters that
        // already hold that list see the new marks.
        this.markDates.clear();
        this.markDates.addAll(markDates);

        currentAdapter.notifyDataSetChanged();
        prevAdapter.notifyDataSetChanged();
        nextAdapter.notifyDataSetChanged();
    }

    /**
     * 设置日历表单元格点击监听器
     */
    public void setOnCalendarViewItemClickedListener(OnCalendarViewItemClickedListener listener) {
        itemClickListener = listener;
    }

    /**
     * 设置月份改变监听器
     */
    public void setOnCalendarViewChangedListener(OnCalendarViewChangedListener listener) {
        changedListener = listener;
    }


    /**
     * 日历月份改变监听器
     *
     */
    public interface OnCalendarViewChangedListener {
        /**
         * Called from refresh with the two dates from computeDateRange: the Sunday before the
         * first Monday-started week and the day 42 days later.
         */
        abstract void onDateRangeChanged(CalendarView calendarView, Date fromDate, Date toDate);
    }


    /**
     * 日历表单元格点击监听器
     *
     */
    public interface OnCalendarViewItemClickedListener {
        /**
         * Called from onSingleTapUp with the tapped cell's date, after all three adapters have
         * been told about the new selection.
         */
        abstract void onItemClicked(CalendarView calendarView, Date date);
    }
}
