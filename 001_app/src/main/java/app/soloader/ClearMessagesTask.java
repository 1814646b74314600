/*
 * Clears all queued engine messages for floorId on the controller's engine, printing any failure
 * rather than propagating it.
 */
package app.soloader;

public final class ClearMessagesTask implements Runnable {

    public final MapController controller;

    public final int floorId;

    public ClearMessagesTask(MapController controller, int floorId) {
        this.controller = controller;
        this.floorId = floorId;
    }

    @Override
    public void run() {
        try {
            controller.engine.clearAllMessages(floorId);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
