/*
 * Runs on the controller's handler after an animation ends: records the listener's floor as the
 * pending floor, then shows the overlay view if one exists (0 is View.VISIBLE).
 */
package app.soloader;

public final class AnimationEndTask implements Runnable {

    public final AnimationEndListener listener;

    public AnimationEndTask(final AnimationEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AnimationEndListener l = listener;
        MapController map = l.controller;
        map.pendingFloor = l.floorId;
        OverlayLayer overlay = map.overlay;
        if (overlay != null) {
            overlay.view.setVisibility(0);
        }
    }
}
