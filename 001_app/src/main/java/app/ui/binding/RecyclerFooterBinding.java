/*
 * Holds the views of a layout that has a recycler view, a footer LinearLayout, three text views
 * and a divider under a ConstraintLayout root, either passed to the constructor or located by
 * bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import com.ixrilor.android.control.DelayBindRecyclerView;

public final class RecyclerFooterBinding {
    public final ConstraintLayout rootLayout;
    public final DelayBindRecyclerView recyclerView;
    public final LinearLayout footerLayout;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;
    public final View dividerView;

    /**
     * The actionLayout parameter is stored as footerLayout.
     */
    public RecyclerFooterBinding(ConstraintLayout rootLayout, DelayBindRecyclerView recyclerView, LinearLayout actionLayout, TextView firstText, TextView secondText, TextView thirdText, View dividerView) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.footerLayout = actionLayout;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.dividerView = dividerView;
    }

    /**
     * Binds a root inflated from R.layout.uc_help_video_list_item_type; the root itself must be
     * the ConstraintLayout, and each view id must be present.
     */
    public static RecyclerFooterBinding bind(View root) {
        // names[i] labels ids[i] in the exception message, so both arrays must keep the same order
        // and length.
        int[] ids = {R.id.recyclerView, R.id.footerLayout, R.id.firstText, R.id.secondText, R.id.thirdText, R.id.dividerView};
        String[] names = {"recyclerView", "footerLayout", "firstText", "secondText", "thirdText", "dividerView"};
        View[] views = new View[ids.length];
        // The first missing id stops the lookup; if footerLayout and dividerView are both absent,
        // the loop fails at i equal to 1 and reports footerLayout.
        for (int i = 0; i < ids.length; i++) {
            views[i] = root.findViewById(ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(names[i]));
            }
        }
        // Each view is cast by its index; dividerView is passed on as a plain View, so any view
        // type is accepted for it.
        return new RecyclerFooterBinding((ConstraintLayout) root, (DelayBindRecyclerView) views[0], (LinearLayout) views[1],
                (TextView) views[2], (TextView) views[3], (TextView) views[4], views[5]);
    }
}
