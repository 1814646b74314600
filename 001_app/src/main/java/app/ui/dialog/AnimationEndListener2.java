package app.ui.dialog;

import android.view.animation.Animation;

/**
 * Once the exit animation ends, the fragment is dismissed directly.
 */
public class AnimationEndListener2 implements Animation.AnimationListener {
    public final SaleDetailFragment owner;

    public AnimationEndListener2(SaleDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The dismiss is posted rather than run inside the animation callback.
        owner.rootView.post(() -> {
            SaleDetailFragment.dismissDirect(owner);
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
