/*
 * Inflates the group-head list item layout and holds its root, header layout, recycler view and
 * two text views, checking that each required id is present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

public final class GroupHeadBinding {
    public final ConstraintLayout rootLayout;
    public final ConstraintLayout headerLayout;
    public final DelayBindRecyclerView recyclerView;
    public final TextView countText;
    public final TextView titleText;

    /**
     * The layout is inflated with attachToParent false and added by hand only when requested, so a
     * null parent works only with attachToParent false. Lookups run in the order clHeade, list,
     * tvJeCount, tvTitle and stop at the first missing id; if both list and tvTitle are absent,
     * the exception names list. The root must itself be a ConstraintLayout, or the cast throws
     * ClassCastException.
     */
    public static GroupHeadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_item_gwc_group_head, parent, false);
        if (attachToParent) parent.addView(root);
        ConstraintLayout headerLayout = (ConstraintLayout) root.findViewById(R.id.clHeade);
        String idMissed;
        if (headerLayout != null) {
            DelayBindRecyclerView recyclerView = (DelayBindRecyclerView) root.findViewById(R.id.list);
            if (recyclerView != null) {
                TextView countText = (TextView) root.findViewById(R.id.tvJeCount);
                if (countText != null) {
                    TextView titleText = (TextView) root.findViewById(R.id.tvTitle);
                    if (titleText != null)
                        return new GroupHeadBinding((ConstraintLayout) root, headerLayout, recyclerView, countText, titleText);
                    idMissed = "tvTitle";
                } else idMissed = "tvJeCount";
            } else idMissed = "list";
        } else idMissed = "clHeade";
        throw new NullPointerException("Missing required view with ID: ".concat(idMissed));
    }

    public GroupHeadBinding(ConstraintLayout constraintLayout, ConstraintLayout clHeade, DelayBindRecyclerView delayBindRecyclerView, TextView countText, TextView titleText) {
        this.rootLayout = constraintLayout;
        this.headerLayout = clHeade;
        this.recyclerView = delayBindRecyclerView;
        this.countText = countText;
        this.titleText = titleText;
    }
}
