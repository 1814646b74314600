/*
 * Holds the views of a layout that has a ConstraintLayout root, an icon image, a
 * DelayBindRecyclerView, a footer LinearLayout and two text views.
 */
package app.ui.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

public final class ImageRecyclerBinding {
    public final ConstraintLayout rootLayout;

    public final ImageView iconImage;

    public final DelayBindRecyclerView recyclerView;

    public final LinearLayout footerLayout;

    public final TextView firstText;

    public final TextView secondText;

    /**
     * Stores the arguments by position; the two TextView parameters share a type, so swapping them
     * compiles and exchanges firstText and secondText.
     */
    public ImageRecyclerBinding(ConstraintLayout constraintLayout, ImageView imageView, DelayBindRecyclerView delayBindRecyclerView, LinearLayout linearLayout, TextView firstText, TextView secondText) {
        this.rootLayout = constraintLayout;
        this.iconImage = imageView;
        this.recyclerView = delayBindRecyclerView;
        this.footerLayout = linearLayout;
        this.firstText = firstText;
        this.secondText = secondText;
    }
}
