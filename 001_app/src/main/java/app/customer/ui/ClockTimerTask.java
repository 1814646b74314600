/*
 * On each timer tick, formats the current time as HH:mm and builds a duration string up to it. The
 * duration runs from the owner's signOutTime, or from lastAddress when that is null. The string is
 * posted as the obj of a Message to the owner's uiHandler, which does the display.
 */
package app.customer.ui;

import android.os.Message;

import d.t.JsonUtil;

import app.util2.DateUtils;

import java.util.TimerTask;

public class ClockTimerTask extends TimerTask {
    public final ClockingInFragment owner;

    public ClockTimerTask(ClockingInFragment owner) {
        this.owner = owner;
    }

    public void run() {

        String now = DateUtils.format2(DateUtils.now(), "HH:mm");
        String workTime;
        if (owner.signOutTime != null) {
            workTime = JsonUtil.formatDuration(owner.signOutTime, now);
        } else {
            workTime = JsonUtil.formatDuration(owner.lastAddress, now);
        }

        // The message's what stays 0, so the handler can only read the duration from obj.
        Message message = Message.obtain();
        message.obj = workTime;

        owner.uiHandler.sendMessage(message);
    }
}
