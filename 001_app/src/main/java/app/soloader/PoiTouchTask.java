/*
 * Picks the POI under a touch. If a touch listener is set and a POI is found, it is sent to the
 * controller's handler as message 20; otherwise a LongPressTask is posted for the same point.
 */
package app.soloader;

import android.os.Message;
import android.view.MotionEvent;

import com.amap.api.maps.model.Poi;

public final class PoiTouchTask implements Runnable {

    public final MapController controller;

    public final MotionEvent event;

    public PoiTouchTask(MapController controller, MotionEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            Message msg = Message.obtain();
            Poi poi = MapController.pickPoi(controller, (int) event.getX(), (int) event.getY());

            if (controller.touchListener != null) {
                if (poi != null) {
                    msg.what = 20;
                    msg.obj = poi;

                    controller.handler.sendMessage(msg);
                    return;
                }
            }

            MapController map = controller;
            MotionEvent motionEvent = event;
            // This long-press path is also taken when no touch listener is registered, so the
            // point is still sent as message 19.
            map.handler.post(new LongPressTask(map, motionEvent));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
