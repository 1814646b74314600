/*
 * Base row holding a listener, an action button and a radio button; create builds a
 * DistributionHeadItemView and attaches the listener after inflation.
 */
package app.ui.list;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class ChoiceRowView extends LinearLayout {
    public ChoiceListener listener;
    public Button actionButton;
    public RadioButton radioButton;

    public ChoiceRowView(Context context) {
        super(context);
    }

    public static ChoiceRowView create(Context context, ChoiceListener choiceListener) {
        DistributionHeadItemView result = new DistributionHeadItemView(context);
        // Called by hand because a view built in code gets no framework onFinishInflate call.
        result.onFinishInflate();
        result.listener = choiceListener;
        return result;
    }

    public interface ChoiceListener {
    }
}
