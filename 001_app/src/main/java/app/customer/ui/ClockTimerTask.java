package app.customer.ui;

import android.os.Message;

import d.t.b0;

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
            workTime = b0.a(owner.signOutTime, now);
        } else {
            workTime = b0.a(owner.lastAddress, now);
        }

        Message message = Message.obtain();
        message.obj = workTime;

        owner.uiHandler.sendMessage(message);
    }
}
