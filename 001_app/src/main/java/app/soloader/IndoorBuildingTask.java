/*
 * Reapplies the controller's stored indoor building info, then hides the given view (8 is
 * View.GONE). It does nothing once the controller is destroyed.
 */
package app.soloader;

public final class IndoorBuildingTask implements Runnable {

    public final MapController controller;

    public final IndoorView view;

    public IndoorBuildingTask(MapController controller, IndoorView view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public void run() {
        MapController map = this.controller;

        if (map.destroyed) {
            return;
        }

        try {
            if (map.indoorBuildingInfo != null) {
                map.setIndoorBuildingInfo(map.indoorBuildingInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This still runs when reapplying fails, because that error is only printed.
        this.view.setVisibility(8);
    }
}
