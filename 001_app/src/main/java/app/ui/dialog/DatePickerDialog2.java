package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util2.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期范围对话框：第一页是快捷按钮（今天、本周、上月…），点一下就回调并关闭；
 * 第二页是起止两个日期选择器，点确定回调。界面在 {@link ShortcutDateDialog} 中绑定，
 * 用 {@link #newInstance()} 创建。
 */
public class DatePickerDialog2 extends DialogFragment {

    /** 选好的日期范围 */
    public interface DateRangeSetListener {
        void onDateRangeSet(Date startDate, Date endDate);
    }

    public final Calendar calendar = Calendar.getInstance();
    public Date startDate;
    public Date endDate;
    /** 0 = 快捷页，1 = 自选起止日期 */
    public int selectedTab;
    public DateRangeSetListener listener;

    public RadioGroup tabGroup;
    public Button presetButton1;
    public Button presetButton2;
    public Button presetButton3;
    public Button presetButton4;
    public Button presetButton5;
    public Button presetButton6;
    public Button presetButton7;
    public Button presetButton8;
    public Button presetButton9;
    public TextView rangeText;
    public LinearLayout singleDayPanel;
    public LinearLayout rangePanel;
    public DatePicker startPicker;
    public DatePicker endPicker;
    public Button confirmButton;

    /** 显示中的对话框 */
    public Dialog f_4;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept so c() and callers can reach the window. It is null until the fragment builds its
        // dialog.
        f_4 = super.onCreateDialog(savedInstanceState);
        return f_4;
    }

    /** 关闭对话框；allowStateLoss 为 true 时允许在保存状态之后关闭 */
    public void c(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    public static ShortcutDateDialog newInstance() {
        return new ShortcutDateDialog();
    }

    /** 只让被点的快捷按钮处于选中状态 */
    public void selectButton(Button button) {
        // Unbound slots are skipped. Passing null, or a button not in this list, leaves every
        // preset unselected.
        Button[] buttons = {presetButton1, presetButton2, presetButton3, presetButton4, presetButton5,
                presetButton6, presetButton7, presetButton8, presetButton9};
        for (Button b : buttons) {
            if (b != null) {
                b.setSelected(b == button);
            }
        }
    }

    /** 显示当前的起止日期，并让两个日期选择器停在这两天 */
    public void updateDateText() {
        // Missing dates default to today and are written back, so later reads of startDate and
        // endDate see them.
        if (startDate == null) {
            startDate = DateUtils.getToday();
        }
        if (endDate == null) {
            endDate = DateUtils.getToday();
        }
        if (rangeText != null) {
            rangeText.setText(DateUtils.formatDate(startDate) + " 至 " + DateUtils.formatDate(endDate));
        }
        // The pickers are moved to match the text, so both pages always show the same range.
        setPicker(startPicker, startDate);
        setPicker(endPicker, endDate);
    }

    private static void setPicker(DatePicker picker, Date date) {
        // A picker may not be bound, e.g. while the range page has no pickers.
        if (picker == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects, e.g. March is
        // passed as 2.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
