package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

/**
 * The actionLayout argument is stored as footerLayout. The three text views and the divider are
 * kept in argument order.
 */
public final class RecyclerFooterBinding {
    public final ConstraintLayout rootLayout;
    public final DelayBindRecyclerView recyclerView;
    public final LinearLayout footerLayout;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;
    public final View dividerView;

    public RecyclerFooterBinding(ConstraintLayout rootLayout, DelayBindRecyclerView recyclerView, LinearLayout actionLayout, TextView textView1, TextView textView2, TextView textView3, View dividerView) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.footerLayout = actionLayout;
        this.firstText = textView1;
        this.secondText = textView2;
        this.thirdText = textView3;
        this.dividerView = dividerView;
    }
}
