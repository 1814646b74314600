/*
 * The counterpart of HideSpinnerAnimation: it passes interpolated time straight to
 * setAnimationProgress, so spinner progress rises from 0 to 1.
 */
package app.dialog;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

/**
 * 显示spinner的动画
 */
public class ShowSpinnerAnimation extends Animation {
    public final SuperSwipeRefreshLayout layout;

    public ShowSpinnerAnimation(SuperSwipeRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        SuperSwipeRefreshLayout.setAnimationProgress(layout, interpolatedTime);
    }
}
