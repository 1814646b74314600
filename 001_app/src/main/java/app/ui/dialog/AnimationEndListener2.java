/*
 * Closes the owning customer-info dialog when an animation ends by posting dismissDirectly to its
 * root view's queue, so the call runs after this callback returns; start and repeat events are
 * ignored.
 */
package app.ui.dialog;

import android.view.animation.Animation;

public class AnimationEndListener2 implements Animation.AnimationListener {
    public final CustomerInfoDialog2 owner;

    public AnimationEndListener2(CustomerInfoDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.rootView.post(() -> {
            CustomerInfoDialog2.dismissDirectly(owner);
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
