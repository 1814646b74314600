/*
 * Calendar callback for RefreshFragment: it writes the chosen date into the fragment's date field
 * and reloads the report. For a range only the start date is written, and the end date is not
 * used.
 */
package app.customer.ui;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 日期选择对话框点击事件处理
 */
public class DatePickListener2 implements CalendarPickerDialog.DateSelectListener {
    public final RefreshFragment owner;

    public DatePickListener2(RefreshFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onDateSelected(Date date) {
        // Formatted through DateUtils.formatDate, the same format the range case uses.
        String dateText = DateUtils.formatDate(date);
        owner.dateEdit.setText(dateText);
        owner.loadReport();
    }

    @Override
    public void onRangeSelected(Date from, Date to) {
        // 只显示开始日期
        String todayText = DateUtils.formatDate(from);
        owner.dateEdit.setText(todayText);
        // 更新列表数据
        owner.loadReport();
    }
}
