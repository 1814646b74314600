package app.ui.dialog;

/**
 * 日期选择回调：选中某一天，或选中一个日期范围。
 */
public interface DateSelectListener extends CalendarPickerDialog.DateSelectListener {
}
