/*
 * Date-range dialog that fills startDate and endDate either from one of nine preset buttons or
 * from two DatePickers, then reports the range through listener.onDateRangeSet. onCreate registers
 * the dialog with its own OnViewChangedNotifier, onViewCreated fires it, and onViewChanged binds
 * the views and attaches the click handlers. Every preset handler follows the same order: mark the
 * button with selectButton, reset the shared calendar to today, derive start and end, refresh the
 * text with updateDateText, notify the listener if one is set, then call c(false). Confirm reads
 * the pickers only when selectedTab is 1, and onDestroyView clears all view references.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.util2.DateUtils;

import com.ixrilor.fenxiao.R;

import java.util.Calendar;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * calendar, startDate, endDate, listener, selectedTab and the bound view fields are not declared
 * here and come from DatePickerDialog2. This subclass binds those views and sets the dates.
 */
public final class ShortcutDateDialog extends DatePickerDialog2 implements HasViews, OnViewChangedListener {

    public ShortcutDateDialog() {
        new HashMap();
    }

    public View contentView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView has cleared contentView.
        View view = this.contentView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    public final OnViewChangedNotifier viewbinder = new OnViewChangedNotifier();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass layout is used if it supplies one; otherwise the shortcut date layout is
        // inflated.
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.dialog_select_date_shortcut_new, container, false);
        }
        return this.contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes registerOnViewChangedListener attach this dialog to its own
        // notifier during super.onCreate. Restoring the previous notifier afterwards keeps later
        // registrations off it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewbinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the bound views releases the destroyed hierarchy, and onViewChanged rebinds
        // them for the next view.
        this.contentView = null;

        this.tabGroup = null;
        this.presetButton1 = null;
        this.presetButton2 = null;
        this.presetButton3 = null;
        this.presetButton4 = null;
        this.presetButton5 = null;
        this.presetButton6 = null;
        this.presetButton7 = null;
        this.presetButton8 = null;
        this.presetButton9 = null;
        this.rangeText = null;
        this.singleDayPanel = null;
        this.rangePanel = null;
        this.startPicker = null;
        this.endPicker = null;
        this.confirmButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, so contentView is set and onViewChanged can find every
        // view.
        this.viewbinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews views) {
        // Each lookup gives null when the id is absent, which is why each button listener below is
        // attached only after a null check.
        this.tabGroup = (((RadioGroup)views.internalFindViewById(R.id.rgTab)));
        this.presetButton1 = (((Button)views.internalFindViewById(R.id.jt)));
        this.presetButton2 = (((Button)views.internalFindViewById(R.id.zt)));
        this.presetButton3 = (((Button)views.internalFindViewById(R.id.qt)));
        this.presetButton4 = (((Button)views.internalFindViewById(R.id.bz)));
        this.presetButton5 = (((Button)views.internalFindViewById(R.id.sz)));
        this.presetButton6 = (((Button)views.internalFindViewById(R.id.ssz)));
        this.presetButton7 = (((Button)views.internalFindViewById(R.id.by)));
        this.presetButton8 = (((Button)views.internalFindViewById(R.id.sy)));
        this.presetButton9 = (((Button)views.internalFindViewById(R.id.ssy)));
        this.rangeText = (((TextView)views.internalFindViewById(R.id.tvCurrent)));
        this.singleDayPanel = (((LinearLayout)views.internalFindViewById(R.id.llKjSelect)));
        this.rangePanel = (((LinearLayout)views.internalFindViewById(R.id.llJqSelect)));
        this.startPicker = (((DatePicker)views.internalFindViewById(R.id.dpBegin)));
        this.endPicker = (((DatePicker)views.internalFindViewById(R.id.dpEnd)));
        this.confirmButton = (((Button)views.internalFindViewById(R.id.submit)));
        if (this.presetButton1 != null) {
            this.presetButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    // Resetting the shared calendar to today first makes each preset independent
                    // of whatever an earlier click left in it. Here start and end are both today.
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        // The listener is optional. Without one the range is only shown, yet
                        // c(false) still runs.
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    // c(false) is called after the listener has been notified, in every preset
                    // handler and in confirm.
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton2 != null) {
            this.presetButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // One day back gives a single-day range of yesterday. Calendar rolls across
                    // month and year boundaries, so on the first of a month it lands on the
                    // previous month's last day.
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, -1);
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton3 != null) {
            this.presetButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // Two days back, again a single-day range with start equal to end.
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, -2);
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton4 != null) {
            this.presetButton4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // The end date is taken before moving back to Monday (field 7 is day of week,
                    // 2 is Monday), so the range is Monday of the current week through today,
                    // whatever the calendar's first day of the week is.
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    // Worked values: Wednesday is 4, and (4+5)%7 = 2 steps back two days. Sunday
                    // is 1, and (1+5)%7 = 6 steps back six days. Monday gives 0 and stays put.
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, -((ShortcutDateDialog.this.calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton5 != null) {
            this.presetButton5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // Steps back one week (field 3), takes that week's Monday as the start, then
                    // moves forward six days to that Sunday as the end, independent of the
                    // calendar's first-day-of-week setting.
                    ShortcutDateDialog.this.calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    // Example: if the day a week back is a Friday (6), then (6+5)%7 = 4 moves back
                    // four days to Monday.
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, -((ShortcutDateDialog.this.calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    // The start is always a Monday, so six days later is the Sunday that closes
                    // that week.
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, 6);
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton6 != null) {
            this.presetButton6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // Two weeks back instead of one, giving the Monday-to-Sunday week before last
                    // by the same steps.
                    ShortcutDateDialog.this.calendar.add(Calendar.WEEK_OF_YEAR, -2);
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, -((ShortcutDateDialog.this.calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.calendar.add(Calendar.DAY_OF_MONTH, 6);
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton7 != null) {
            this.presetButton7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    // The calendar still holds today, so moving to day 1 makes the start the first
                    // of the current month. On that day start equals end.
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    ShortcutDateDialog.this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton8 != null) {
            this.presetButton8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // Calendar.add clamps the day when the target month is shorter, so the 31st
                    // becomes the 30th or February's last day. Setting day 1 right after makes
                    // that clamp irrelevant.
                    ShortcutDateDialog.this.calendar.add(Calendar.MONTH, -1);
                    ShortcutDateDialog.this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    // getActualMaximum is taken for the month the calendar now holds, giving 28,
                    // 29, 30 or 31, so end is that month's last day.
                    ShortcutDateDialog.this.calendar.set(Calendar.DAY_OF_MONTH, ShortcutDateDialog.this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (this.presetButton9 != null) {
            this.presetButton9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShortcutDateDialog.this.selectButton((Button)view);
                    ShortcutDateDialog.this.calendar.setTime(DateUtils.getToday());
                    // Same steps as the previous-month preset but two months back, giving the
                    // whole month before last. A January today wraps to November of the prior
                    // year.
                    ShortcutDateDialog.this.calendar.add(Calendar.MONTH, -2);
                    ShortcutDateDialog.this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                    ShortcutDateDialog.this.startDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.calendar.set(Calendar.DAY_OF_MONTH, ShortcutDateDialog.this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    ShortcutDateDialog.this.endDate = ShortcutDateDialog.this.calendar.getTime();
                    ShortcutDateDialog.this.updateDateText();
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                // Confirm neither calls selectButton nor updateDateText. It only settles the
                // range, reports it and calls c(false).
                public void onClick(View view) {
                    // Only when selectedTab is 1 are the dates read from the pickers. Any other
                    // value reports the startDate and endDate already held, such as those a preset
                    // set.
                    if (ShortcutDateDialog.this.selectedTab == 1) {
                        ShortcutDateDialog.this.startDate = DateUtils.getDateFromPicker(ShortcutDateDialog.this.startPicker);
                        ShortcutDateDialog.this.endDate = DateUtils.getDateFromPicker(ShortcutDateDialog.this.endPicker);
                    }
                    if (ShortcutDateDialog.this.listener != null) {
                        ShortcutDateDialog.this.listener.onDateRangeSet(ShortcutDateDialog.this.startDate, ShortcutDateDialog.this.endDate);
                    }
                    ShortcutDateDialog.this.c(false);
                }
            });
        }
        f_4.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Shows the dates already held before any preset is clicked.
        updateDateText();
        // The listener is attached before checkRadio, so any change that call makes to tabGroup
        // reaches ModeToggleListener.
        tabGroup.setOnCheckedChangeListener(new ModeToggleListener(this));
        d.t.JsonUtil.checkRadio(tabGroup, 0);
    }
}
