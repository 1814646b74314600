/*
 * Holds a recycler view, an action LinearLayout and an ImageText control under a ConstraintLayout
 * root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.ImageText;
import com.ixrilor.fenxiao.R;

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

    /**
     * Binds a root inflated from R.layout.uc_help_video; the root itself must be the
     * ConstraintLayout, and each view id must be present.
     */
    public static RecyclerImageTextBinding bind(View root) {
        // Each lookup runs only if the previous one succeeded, in the order recyclerView,
        // actionLayout, imageText, and idMissed records the first absent id; if only imageText is
        // missing, the message ends in imageText. A view of the wrong type under one of these ids
        // throws ClassCastException at its cast, before the null check.
        DelayBindRecyclerView recyclerView = (DelayBindRecyclerView) root.findViewById(R.id.recyclerView);
        String idMissed;
        if (recyclerView != null) {
            LinearLayout actionLayout = (LinearLayout) root.findViewById(R.id.actionLayout);
            if (actionLayout != null) {
                ImageText imageText = (ImageText) root.findViewById(R.id.imageText);
                if (imageText != null)
                    return new RecyclerImageTextBinding((ConstraintLayout) root, recyclerView, actionLayout, imageText);
                idMissed = "imageText";
            } else idMissed = "actionLayout";
        } else idMissed = "recyclerView";
        throw new NullPointerException("Missing required view with ID: ".concat(idMissed));
    }
}
