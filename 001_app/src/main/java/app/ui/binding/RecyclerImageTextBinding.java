package app.ui.binding;

import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.ImageText;

/**
 * Root with a recycler, an action row and an ImageText control.
 */
public final class RecyclerImageTextBinding {
    public final ConstraintLayout rootLayout;
    public final DelayBindRecyclerView recyclerView;
    public final LinearLayout actionLayout;
    public final ImageText imageText;

    public RecyclerImageTextBinding(ConstraintLayout rootLayout, DelayBindRecyclerView recyclerView, LinearLayout actionLayout, ImageText imageText) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.actionLayout = actionLayout;
        this.imageText = imageText;
    }
}
