/*
 * Holds the views of a layout that has a ConstraintLayout root, left and right sub-layouts, three
 * guidelines and four image views.
 */
package app.ui.binding;

import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class GuidedImageBinding {
    public final ConstraintLayout rootLayout;

    public final ConstraintLayout leftLayout;

    public final ConstraintLayout rightLayout;

    public final Guideline guideTop;

    public final Guideline guideMiddle;

    public final Guideline guideBottom;

    public final ImageView imageOne;

    public final ImageView imageTwo;

    public final ImageView imageThree;

    public final ImageView imageFour;

    /**
     * Assigns each argument to its field by position with no lookup or null check, so the caller
     * must pass views in the declared order; swapping two ImageView arguments compiles but binds
     * the wrong images.
     */
    public GuidedImageBinding(ConstraintLayout constraintLayout, ConstraintLayout leftLayout, ConstraintLayout rightLayout, Guideline guideTop, Guideline guideMiddle, Guideline guideBottom, ImageView imageOne, ImageView imageTwo, ImageView imageThree, ImageView imageFour) {
        this.rootLayout = constraintLayout;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.guideTop = guideTop;
        this.guideMiddle = guideMiddle;
        this.guideBottom = guideBottom;
        this.imageOne = imageOne;
        this.imageTwo = imageTwo;
        this.imageThree = imageThree;
        this.imageFour = imageFour;
    }
}
