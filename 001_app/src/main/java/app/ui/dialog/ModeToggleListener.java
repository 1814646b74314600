package app.ui.dialog;

import android.view.View;
import android.widget.RadioGroup;

/**
 * 日期范围对话框的页签切换：快捷页与自选起止日期页。
 */
public class ModeToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final DatePickerDialog2 dialog;

    public ModeToggleListener(DatePickerDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tab is the checked button's position among the group's children, so child order in
        // the layout defines 0 and 1. A cleared group gives -1 and shows the quick page.
        dialog.selectedTab = group.indexOfChild(group.findViewById(checkedId));
        boolean custom = dialog.selectedTab == 1;
        if (dialog.singleDayPanel != null) {
            dialog.singleDayPanel.setVisibility(custom ? View.GONE : View.VISIBLE);
        }
        if (dialog.rangePanel != null) {
            dialog.rangePanel.setVisibility(custom ? View.VISIBLE : View.GONE);
        }
        // Refreshing here fills in today for missing dates before either page is shown.
        dialog.updateDateText();
    }
}
