/*
 * Runnable that calls setHighlightSubwayEnable with the stored id and false, but only while the
 * controller's subwayHighlightEnabled flag is set and its engine exists.
 */
package app.soloader;

import com.autonavi.ae.gmap.GLMapEngine;

public final class HighlightSubwayTask implements Runnable {

    public final MapController controller;

    public final int subwayId;

    public HighlightSubwayTask(MapController controller, int subwayId) {
        this.controller = controller;
        this.subwayId = subwayId;
    }

    @Override
    public void run() {
        if (controller.subwayHighlightEnabled) {
            GLMapEngine engine = controller.engine;
            if (engine != null) {
                engine.setHighlightSubwayEnable(subwayId, false);
            }
        }
    }
}
