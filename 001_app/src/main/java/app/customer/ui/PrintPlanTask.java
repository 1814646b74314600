/*
 * Confirm and cancel callback for printing the return plan. On confirm it resets the print queue
 * and sends the built text to the saved printer address while a loading dialog is shown.
 */
package app.customer.ui;

import app.config.AppConfig;
import app.sales.query.SalesQueries;
import app.util2.PrintQueue;
import app.util2.UiHelper;

// 打印返还计划
public class PrintPlanTask implements UiHelper.PrintCallback {

    public final RedFlushFragment host;
    public final StringBuilder content;

    public PrintPlanTask(RedFlushFragment host, StringBuilder content) {
        this.host = host;
        this.content = content;
    }

    @Override
    public void onConfirm() {
        UiHelper.showLoading(host.activity, "返还计划", "正在打印,请稍候...");
        try {
            PrintQueue.reset();
            UiHelper.showPrintJob(host.activity, content.toString(), AppConfig.getPrinterMac(), false, 1,
                    false);
            UiHelper.showToast("打印成功！");
        } catch (Exception e) {
            UiHelper.showMessage(host.getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。",
                    new Object[0]);
            SalesQueries.writeLog("返还计划打印失败", e.toString(), true);
        } finally {
            // This runs on success and on failure, so the progress dialog always closes. The
            // host's printing flag is cleared here and in onCancel, which lets another print
            // start.
            UiHelper.dismissProgress();
            host.printing = false;
        }
    }

    @Override
    public void onCancel() {
        host.printing = false;
    }
}
