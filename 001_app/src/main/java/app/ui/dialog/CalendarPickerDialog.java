package app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixrilor.calendarview.CalendarView;

import app.util2.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日历选择对话框：点选日历上的某一天，或用快捷按钮选今天、本周、本月等日期范围。
 * 界面与快捷按钮在 {@link DateShortcutDialog} 中绑定，用 {@link #newInstance()} 创建。
 */
public class CalendarPickerDialog extends DialogFragment {

    /** 选中某一天，或选中一个日期范围 */
    public interface DateSelectListener {
        void onDateSelected(Date date);

        void onRangeSelected(Date startDate, Date endDate);
    }

    /** 日历翻页后显示的日期范围 */
    public interface DateRangeSelectListener {
        void onDateRangeChanged(CalendarView calendarView, Date fromDate, Date toDate);
    }

    /** 日历当前显示的起止日期 */
    public interface MultiDateSelectListener {
        void onDatesSelected(List<Date> dates);
    }

    /** 快捷按钮选中的日期范围 */
    public interface DateRangeListener {
        void onDateRangeSelected(Date startDate, Date endDate);
    }

    /** 对话框关闭 */
    public interface DismissListener {
        void onDismiss();
    }

    public final Calendar calendar = Calendar.getInstance();
    public Date startDate;
    public Date endDate;
    /** 只显示简单面板（快捷日期），隐藏详细面板 */
    public boolean dismissHandled;

    public DateSelectListener dateListener;
    public DateRangeSelectListener rangeListener;
    public MultiDateSelectListener multiDateListener;
    public DismissListener dismissListener;
    /** dateListener / multiDateListener 的别名 */
    public DateSelectListener listener, dateSelectListener;
    public MultiDateSelectListener multiDateSelectListener;
    /** 快捷按钮的回调；没有单独设置时转给 dateListener.onRangeSelected */
    public DateRangeListener dateRangeListener;
    /** 显示中的对话框 */
    public Dialog mDialog;

    public TextView yearLabel;
    public TextView monthLabel;
    public TextView dayLabel;
    public TextView weekLabel;
    public TextView todayButton;
    public TextView yesterdayButton;
    public TextView clearButton;
    public TextView confirmButton;
    public TextView cancelButton;
    public TextView prevMonthButton;
    public TextView nextMonthButton;
    public TextView headerLabel;
    public View startPanel;
    public View endPanel;
    public TextView startText;
    public TextView endText;
    public TextView rangeText;
    public CalendarView calendarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fold the alias fields into the primary ones so the rest of the class reads only
        // dateListener and multiDateListener. A directly set dateListener wins, then listener,
        // then dateSelectListener. Aliases set after onCreate are not folded in.
        if (dateListener == null) {
            dateListener = listener != null ? listener : dateSelectListener;
        }
        if (multiDateListener == null) {
            multiDateListener = multiDateSelectListener;
        }
        // The method reference binds the dateListener in place right now. Replacing dateListener
        // later does not redirect dateRangeListener.
        if (dateRangeListener == null && dateListener != null) {
            dateRangeListener = dateListener::onRangeSelected;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept so callers can reach the dialog window; it is null until the fragment builds its
        // dialog.
        mDialog = super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    /** 关闭对话框；allowStateLoss 为 true 时允许在保存状态之后关闭 */
    public void dismissInternal(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    public static DateShortcutDialog newInstance() {
        return new DateShortcutDialog();
    }

    /** 今天 */
    public void selectToday() {
        // Start and end are the same instant. Each getTime() returns its own Date, so a listener
        // that changes one does not change the other.
        calendar.setTime(DateUtils.now());
        startDate = calendar.getTime();
        endDate = calendar.getTime();
        if (dateListener != null) {
            dateListener.onRangeSelected(startDate, endDate);
        }
        // Closes even when no listener is set.
        dismiss();
    }

    /** 昨天 */
    public void selectYesterday() {
        calendar.setTime(DateUtils.now());
        // Adding -1 day rolls over month and year, e.g. 1 March becomes the last day of February,
        // and 1 January becomes 31 December.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        startDate = calendar.getTime();
        endDate = calendar.getTime();
        if (dateListener != null) {
            dateListener.onRangeSelected(startDate, endDate);
        }
        dismiss();
    }

    /** 日历上点了某一天：回调后关闭 */
    public void onDateSelected(CalendarView view, Date date) {
        if (dateListener != null) {
            dateListener.onDateSelected(date);
        }
        dismiss();
    }

    /** 日历翻到另一个月 */
    public void onRangeSelected(CalendarView view, Date fromDate, Date toDate) {
        // Paging the calendar only reports the new range; the dialog stays open.
        if (rangeListener != null) {
            rangeListener.onDateRangeChanged(view, fromDate, toDate);
        }
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every kind of dismissal, including the ones that follow a selection. It
        // therefore fires after the date callbacks.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
