/*
 * Holds a ConstraintLayout root, a DelayBindRecyclerView and two text views.
 */
package app.ui.binding;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

public final class RecyclerTextBinding {
    public final ConstraintLayout rootLayout;
    public final DelayBindRecyclerView recyclerView;
    public final TextView firstText;
    public final TextView secondText;

    /**
     * The parameter tvHint becomes firstText and tvTitle becomes secondText, so callers must pass
     * the hint view first.
     */
    public RecyclerTextBinding(ConstraintLayout rootLayout, DelayBindRecyclerView recyclerView, TextView tvHint, TextView tvTitle) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.firstText = tvHint;
        this.secondText = tvTitle;
    }
}
