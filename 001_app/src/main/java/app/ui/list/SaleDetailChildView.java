/*
 * Inflates the sfk_submit_detail_child layout into a PaymentSummaryView and binds its child views
 * to inherited fields. The constructor registers this view as a listener on its own notifier,
 * eventBus. onFinishInflate later inflates the layout once and fires that notifier, which calls
 * onViewChanged to look up each id through internalFindViewById.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class SaleDetailChildView extends PaymentSummaryView
        implements HasViews, OnViewChangedListener
{
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    public SaleDetailChildView(Context context) {
        super(context);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // The inflated flag stops a second onFinishInflate call from adding the layout's children
        // again and rebinding the fields.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.sfk_submit_detail_child, this);
            // Notification must come after inflation, or the id lookups in onViewChanged would run
            // before the children exist and find nothing.
            eventBus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        productName = finder.internalFindViewById(R.id.tv_ppmc);
        paidAmount = finder.internalFindViewById(R.id.tv_je);
        discountInfo = finder.internalFindViewById(R.id.tv_je_info);
        index = finder.internalFindViewById(R.id.tv_hh);
        separator = finder.internalFindViewById( R.id.line);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

}
