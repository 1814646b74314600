/*
 * Holds three text views under a ConstraintLayout root.
 */
package app.ui.binding;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ThreeTextLayoutBinding {
    public final ConstraintLayout rootLayout;

    public final TextView firstText;

    public final TextView secondText;

    public final TextView thirdText;

    /**
     * tvFirst, tvSecond and tvThird map to firstText, secondText and thirdText, in that order.
     */
    public ThreeTextLayoutBinding(ConstraintLayout parent, TextView tvFirst, TextView tvSecond, TextView tvThird) {
        this.rootLayout = parent;
        this.firstText = tvFirst;
        this.secondText = tvSecond;
        this.thirdText = tvThird;
    }
}
