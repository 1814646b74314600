/*
 * Shows a date-shortcut dialog on top of the inherited calendar picker. Each shortcut view
 * computes a start and end date from DateUtils.now() in the shared calendar field and stores them
 * in startDate and endDate; it then hands them to dateRangeListener when one is set and calls
 * dismissInternal(false). View binding follows the notifier pattern: onCreate registers this
 * object with its own OnViewChangedNotifier, and onCreateView keeps the root in contentView.
 * onViewCreated fires the notifier, and onViewChanged looks up every view through
 * internalFindViewById and attaches listeners. onDestroyView drops all these references again.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixrilor.fenxiao.R;

import app.util2.DateUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 日期快捷选择对话框。
 * 提供今天、昨天、本周、本月、今年等常用日期范围的快捷选择。
 */
public final class DateShortcutDialog extends CalendarPickerDialog implements HasViews, OnViewChangedListener {

    public View contentView;
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public DateShortcutDialog() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate 期间使用本对象的通知器，之后恢复原通知器
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // registerOnViewChangedListener adds this object to whichever notifier is current, which
        // here is viewChangedNotifier, so the notifyViewChanged call in onViewCreated later
        // reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier limits registrations on viewChangedNotifier to the span
        // of super.onCreate.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go only through contentView; before onCreateView and after onDestroyView it is
        // null and every lookup returns null, which is why each listener below is attached behind
        // a null check.
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited onCreateView is asked first, and dialog_select_date_shortcut is inflated
        // only when it yields no view; it is not attached to container because the fragment adds
        // the returned view itself.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.dialog_select_date_shortcut, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every bound reference after super.onDestroyView keeps the old view tree from
        // being held by this fragment; onViewChanged binds them all again when a new view is
        // created.
        contentView = null;
        yearLabel = null;
        monthLabel = null;
        dayLabel = null;
        weekLabel = null;
        todayButton = null;
        yesterdayButton = null;
        clearButton = null;
        confirmButton = null;
        cancelButton = null;
        prevMonthButton = null;
        nextMonthButton = null;
        headerLabel = null;
        startPanel = null;
        endPanel = null;
        startText = null;
        endText = null;
        rangeText = null;
        calendarView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing the notifier only after super.onViewCreated means onViewChanged runs once
        // contentView is set, so internalFindViewById can find the views.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is filled from an id in the inflated layout; an id that is not found leaves
        // the field null, and its listener is skipped below.
        yearLabel = hasViews.internalFindViewById(R.id.jt);
        monthLabel = hasViews.internalFindViewById(R.id.zt);
        dayLabel = hasViews.internalFindViewById(R.id.qt);
        weekLabel = hasViews.internalFindViewById(R.id.bz);
        todayButton = hasViews.internalFindViewById(R.id.sz);
        yesterdayButton = hasViews.internalFindViewById(R.id.ssz);
        clearButton = hasViews.internalFindViewById(R.id.by);
        confirmButton = hasViews.internalFindViewById(R.id.sy);
        cancelButton = hasViews.internalFindViewById(R.id.ssy);
        prevMonthButton = hasViews.internalFindViewById(R.id.jn);
        nextMonthButton = hasViews.internalFindViewById(R.id.qn);
        headerLabel = hasViews.internalFindViewById(R.id.qqn);
        startPanel = hasViews.internalFindViewById(R.id.simple_view);
        endPanel = hasViews.internalFindViewById(R.id.detail_view);
        startText = hasViews.internalFindViewById(R.id.zt_simple);
        endText = hasViews.internalFindViewById(R.id.jt_simple);
        rangeText = hasViews.internalFindViewById(R.id.mt_simple);
        calendarView = hasViews.internalFindViewById(R.id.cv_calendar);

        // yearLabel and endText both run the inherited selectToday(), and monthLabel and startText
        // both run selectYesterday().
        if (yearLabel != null) {
            yearLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectToday();
                }
            });
        }
        if (endText != null) {
            endText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectToday();
                }
            });
        }
        if (monthLabel != null) {
            monthLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectYesterday();
                }
            });
        }
        if (startText != null) {
            startText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectYesterday();
                }
            });
        }
        if (rangeText != null) {
            rangeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 明天
                    calendar.setTime(DateUtils.now());
                    // Start and end are the same instant, one day after now, and keep the current
                    // time of day because no hour or minute field is reset.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (dayLabel != null) {
            dayLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 前天
                    calendar.setTime(DateUtils.now());
                    // Two days back from now; start and end are again the same instant.
                    calendar.add(Calendar.DAY_OF_MONTH, -2);
                    startDate = calendar.getTime();
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (weekLabel != null) {
            weekLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 本周：周一至今天
                    calendar.setTime(DateUtils.now());
                    // endDate is read before the calendar moves back, so the range ends at the
                    // current moment.
                    endDate = calendar.getTime();
                    // Stepping back by the days since Monday gives this week's Monday, whatever
                    // the calendar's first-day-of-week setting.
                    calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    // Example: on a Wednesday DAY_OF_WEEK is 4 and (4 + 5) % 7 is 2, so two days
                    // are subtracted to reach Monday; on a Sunday (1 + 5) % 7 is 6, which reaches
                    // the Monday six days earlier.
                    startDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (todayButton != null) {
            todayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 上周：周一至周日
                    calendar.setTime(DateUtils.now());
                    // Moving back one week and then to that week's Monday gives last week's start.
                    // Adding six days gives the matching Sunday as the end, whatever the
                    // first-day-of-week setting.
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    // WEEK_OF_YEAR -1 subtracts seven days, so the Monday step starts from the
                    // same weekday last week; start and end both keep the current time of day.
                    calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    startDate = calendar.getTime();
                    calendar.add(Calendar.DAY_OF_MONTH, 6);
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (yesterdayButton != null) {
            yesterdayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 上上周：周一至周日
                    calendar.setTime(DateUtils.now());
                    // Same steps as the handler above, but two weeks back, which gives the
                    // Monday-to-Sunday week before last.
                    calendar.add(Calendar.WEEK_OF_YEAR, -2);
                    calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    startDate = calendar.getTime();
                    calendar.add(Calendar.DAY_OF_MONTH, 6);
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 本月：1 号至今天
                    calendar.setTime(DateUtils.now());
                    endDate = calendar.getTime();
                    // The calendar is reset to now before DAY_OF_MONTH is set to 1, so the start
                    // is the first of this month at the current time of day, and endDate stays at
                    // now.
                    calendar.setTime(DateUtils.now());
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 上月：整月
                    calendar.setTime(DateUtils.now());
                    // Moving back a month first clamps the day when the earlier month is shorter,
                    // so the 31st becomes the 30th; day 1 is set right after, so the start is
                    // always the first of the previous month.
                    calendar.add(Calendar.MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    // getActualMaximum gives the length of the month the calendar now holds, for
                    // example 30 for April or 28 or 29 for February, so the end is that month's
                    // last day.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 上上月：整月
                    calendar.setTime(DateUtils.now());
                    // Same month-start and month-end steps as the previous-month handler, two
                    // months back.
                    calendar.add(Calendar.MONTH, -2);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (prevMonthButton != null) {
            prevMonthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 今年：1 月 1 日至今天
                    calendar.setTime(DateUtils.now());
                    endDate = calendar.getTime();
                    // January has 31 days, so the current day of month is always valid there
                    // before it is set to 1; the start is January 1 of this year and endDate is
                    // now.
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (nextMonthButton != null) {
            nextMonthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 去年：整年
                    calendar.setTime(DateUtils.now());
                    // After going back a year, January 1 becomes the start; the month then moves
                    // to December while day 1 is still set, and the actual maximum of 31 gives
                    // December 31 as the end.
                    calendar.add(Calendar.YEAR, -1);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }
        if (headerLabel != null) {
            headerLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 前年：整年
                    calendar.setTime(DateUtils.now());
                    // Two years back; for a GregorianCalendar getActualMaximum(MONTH) is DECEMBER,
                    // so this ends on December 31 like the previous-year handler.
                    calendar.add(Calendar.YEAR, -2);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    if (dateRangeListener != null) {
                        dateRangeListener.onDateRangeSelected(startDate, endDate);
                    }
                    dismissInternal(false);
                }
            });
        }

        // Hide title.
        Window window = mDialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // When the inherited dismissHandled flag is set, startPanel (simple_view) is shown in
        // place of endPanel (detail_view); both panels are used without null checks, so the layout
        // must contain them.
        if (dismissHandled) {
            endPanel.setVisibility(View.GONE);
            startPanel.setVisibility(View.VISIBLE);
        }

        // Setup calendar view.
        calendarView.setOnCalendarViewItemClickedListener(this::onDateSelected);
        // multiDateListener, when set, receives calendarView's current start and end dates right
        // away at binding time, before any click; calendarView is not null-checked, so the layout
        // must contain it.
        if (multiDateListener != null)
            multiDateListener.onDatesSelected(calendarView.getStartAndEndDate());
        // Item clicks go to onDateSelected and range changes to onRangeSelected, both inherited
        // methods used as method references.
        calendarView.setOnCalendarViewChangedListener(this::onRangeSelected);
    }
}
