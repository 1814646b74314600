/*
 * Ends a spinner show: if the layout is not refreshing when the show animation finishes, the
 * spinner container plays a hide animation, so the spinner stays shown only while a refresh is in
 * progress.
 */
package app.dialog;

import android.view.animation.Animation;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

/**
 * 显示spinner的动画结束监听器
 */
public class SpinnerAnimationListener implements Animation.AnimationListener {
    public final SuperSwipeRefreshLayout layout;

    public SpinnerAnimationListener(SuperSwipeRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!layout.refreshing) {
            // 显示结束后用150毫秒的动画隐藏
            layout.hideAnimation = new HideSpinnerAnimation(layout);
            layout.hideAnimation.setDuration(150);
            SuperSwipeRefreshLayout.SpinnerContainer handle = layout.spinnerContainer;
            // The container's animationListener is cleared and its running animation stopped
            // before the new hide animation starts on it.
            handle.animationListener = null;
            handle.clearAnimation();
            handle.startAnimation(layout.hideAnimation);
        }
    }
}
