/*
 * Timer tick for SalesDashboardFragment. It cancels the fragment's timer once the fragment's
 * activity is gone and otherwise syncs server time; SyncManager.start runs on every tick either
 * way.
 */
package app.customer.ui;

import app.main.MainActivity;
import app.sales.query.SyncManager;

import java.util.TimerTask;

/**
 * 定时任务
 */
public class CleanupTimerTask extends TimerTask {
    public final SalesDashboardFragment owner;

    public CleanupTimerTask(SalesDashboardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.activity == null) { // 主窗口为空时, 取消定时器
            if (this.owner.timer != null) {
                this.owner.timer.cancel();
            }
        }
        // With a null activity, only the time sync is skipped.
        MainActivity mainActivity = this.owner.activity;
        if (mainActivity != null) {
            mainActivity.syncServerTime();
        }
        SyncManager.start();
    }
}
