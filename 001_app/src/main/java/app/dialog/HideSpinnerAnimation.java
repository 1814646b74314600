/*
 * An animation that drives a SuperSwipeRefreshLayout's spinner progress down from 1 to 0 as
 * interpolated time runs from 0 to 1.
 */
package app.dialog;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

/**
 * 隐藏spinner的动画
 */
public class HideSpinnerAnimation extends Animation {
    public final SuperSwipeRefreshLayout layout;

    public HideSpinnerAnimation(SuperSwipeRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        SuperSwipeRefreshLayout.setAnimationProgress(layout, 1 - interpolatedTime);
    }
}
