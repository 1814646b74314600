/*
 * Inflates the agreement-select row layout into itself once, then its viewBinder calls
 * onViewChanged to fill the inherited titleView. The constructor registers the view as that
 * binder's listener, and onFinishInflate drives both the inflate and the binding.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class AgreementSelectItemView extends InfoItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public AgreementSelectItemView(Context context) {
        super(context);
        // The previous the current notifier value is saved and restored so the swap only covers registering this
        // view.
        OnViewChangedNotifier c_2Var = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(c_2Var);
    }

    @Override // OnViewChangedListener
    public void onViewChanged(HasViews aVar) {
        // Only one child is bound here; if the layout lacks this id, findViewById returns null and
        // titleView stays null.
        this.titleView = (TextView) aVar.internalFindViewById(R.id.item_agreementSelect_text);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            // Set before inflating, so a repeated onFinishInflate skips both the inflate and the
            // binding.
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_select_ask, this);
            viewBinder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
