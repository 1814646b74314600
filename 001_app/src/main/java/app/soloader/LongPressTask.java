/*
 * Sends message code 19 to the controller's handler, with the event's x and y truncated to int in
 * arg1 and arg2.
 */
package app.soloader;

import android.os.Message;
import android.view.MotionEvent;

public final class LongPressTask implements Runnable {

    public final MapController controller;

    public final MotionEvent event;

    public LongPressTask(MapController controller, MotionEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.what = 19;
        msg.arg1 = (int) event.getX();
        msg.arg2 = (int) event.getY();

        controller.handler.sendMessage(msg);
    }
}
