/*
 * Runnable that sets the controller's state field to 1 whenever it runs.
 */
package app.soloader;

public final class ResetStateTask implements Runnable {

    public final MapController controller;

    public ResetStateTask(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.state = 1;
    }
}
