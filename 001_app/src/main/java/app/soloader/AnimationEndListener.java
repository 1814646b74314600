/*
 * Posts an AnimationEndTask to the controller's handler when a map animation ends, so the floor
 * change is applied on that handler's thread.
 */
package app.soloader;

import com.amap.api.maps.model.animation.Animation;

public final class AnimationEndListener implements Animation.AnimationListener {

    public final MapController controller;

    public final int floorId;

    public AnimationEndListener(final MapController controller, final int floorId) {
        this.controller = controller;
        this.floorId = floorId;
    }

    @Override
    public void onAnimationEnd() {
        controller.handler.post(new AnimationEndTask(this));
    }

    @Override
    public void onAnimationStart() {
    }
}
