/*
 * Holds a ConstraintLayout root, a DelayBindRecyclerView and two text views, the same shape as
 * RecyclerTextBinding.
 */
package app.ui.binding;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

public final class RecyclerTextPairBinding {
    public final ConstraintLayout rootLayout;
    public final DelayBindRecyclerView recyclerView;
    public final TextView firstText;
    public final TextView secondText;

    /**
     * Arguments are stored in order without checks, so the caller must pass views that were
     * already found and are non-null.
     */
    public RecyclerTextPairBinding(ConstraintLayout constraintLayout, DelayBindRecyclerView delayBindRecyclerView, TextView firstText, TextView secondText) {
        this.rootLayout = constraintLayout;
        this.recyclerView = delayBindRecyclerView;
        this.firstText = firstText;
        this.secondText = secondText;
    }
}
