/*
 * Handles a tap in the visit-period choice dialog. A new choice is saved, shown on the fragment's
 * label and broadcast as a period-change action.
 */
package app.customer.ui;

import android.content.DialogInterface;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;

// 拜访周期选择：选中新周期后保存并通知刷新
public class PeriodPickListener implements DialogInterface.OnClickListener {
    public final PrintSettingsFragment fragment;
    public final int period;

    public PeriodPickListener(PrintSettingsFragment fragment, int period) {
        this.fragment = fragment;
        this.period = period;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Tapping the entry that is already selected does nothing but close the dialog.
        if (period != which) {
            AppConfig.setVisitCategory(which);
            fragment.khLbText.setText(
                    fragment.getResources().getStringArray(R.array.visit_default_category)[which]);
            fragment.sendBroadcastAction("action.ixrilor.visit.period_changed", null);
        }
        dialog.dismiss();
    }
}
