/*
 * Polls the local database for an order's completion flag: it runs DbUtils.queryBoolean on SFSC of
 * XS_HHDD rows whose HCDID equals the id but whose ID differs. Once that returns true, it cancels
 * the owner's uploadTimer and reruns the owner's search on the UI thread.
 */
package app.customer.ui;

import app.util2.DbUtils;

import java.util.TimerTask;
import java.util.UUID;

public class CompletionPollTask extends TimerTask
{
    public final ReturnOrderFragment owner;
    public final UUID taskId;

    public CompletionPollTask(ReturnOrderFragment owner, UUID orderId)
    {
        this.owner = owner;
        taskId = orderId;
    }

    @Override
    public void run()
    {
        String sql = "SELECT SFSC FROM XS_HHDD WHERE HCDID = ? AND ID <> HCDID ";
        String [] args = new String[]{taskId.toString()};
        boolean complete = DbUtils.queryBoolean(sql, args);
        if (!complete) return;

        // 关闭定时任务
        owner.uploadTimer.cancel();

        // search touches the fragment's views, so it is posted to the activity's UI thread rather
        // than run on the timer thread.
        Runnable r = () -> {owner.search();};
        owner.activity.runOnUiThread(r);
    }
}
