/*
 * Saves the visit-days value typed in a dialog when the button is pressed. If it differs from the
 * previous value, it is written to the config file and to the in-memory config, shown on the
 * settings screen, and broadcast as a period change. An unchanged value does nothing.
 */
package app.customer.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.config.AppConfig;
import app.util2.ConvertUtils;

public class VisitPeriodClickListener implements DialogInterface.OnClickListener {
    public final PrintSettingsFragment panel;
    public final EditText editText;
    public final int previousDays;

    /**
     * 保存拜访天数
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        int days = ConvertUtils.toInt(editText.getText());
        if (previousDays != days) {
            // The string is built from an int, so the parse below reads back the same number; for
            // example, 7 becomes "7" and then 7.
            String value = days + "";
            // 更新配置文件
            AppConfig.writeConfigNode("visitDays", value);
            // 更新配置内存
            try {
                AppConfig.visitDays = Integer.parseInt(value);
            } catch (Exception ex) {
                // 更新失败
            }
            // 界面立即刷新
            panel.visitDaysText.setText(days + "");
            // 通知拜访周期已变更
            panel.sendBroadcastAction("action.ixrilor.visit.period_changed", null);
        }
    }

    public VisitPeriodClickListener(PrintSettingsFragment panel, EditText editText, int previousDays) {
        this.panel = panel;
        this.editText = editText;
        this.previousDays = previousDays;
    }
}
