/*
 * Holds three text views under a ConstraintLayout root, set either directly through the
 * constructor or by looking them up in bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

public final class ThreeTextBinding {
    public final ConstraintLayout rootLayout;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;

    public ThreeTextBinding(ConstraintLayout constraintLayout, TextView firstText, TextView secondText, TextView thirdText) {
        this.rootLayout = constraintLayout;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    /**
     * Binds a list_item_sfk_detail_on_line row: amount, subject name and row number.
     */
    public static ThreeTextBinding bind(View root) {
        // names[i] is the id name reported when ids[i] is missing, so the two arrays must stay
        // aligned.
        int[] ids = {R.id.tv_sfk_amount, R.id.tv_sfk_name, R.id.tv_sfk_index};
        String[] names = {"tv_sfk_amount", "tv_sfk_name", "tv_sfk_index"};
        TextView[] views = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Storing into a TextView array casts each found view, so a non-TextView under one of
            // these ids throws ClassCastException rather than the missing-view exception; the
            // first null ends the loop.
            views[i] = root.findViewById(ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(names[i]));
            }
        }
        return new ThreeTextBinding((ConstraintLayout) root, views[0], views[1], views[2]);
    }
}
