/*
 * Builds an agreement-query list row in code. The constructor registers the view as a listener on
 * its own OnViewChangedNotifier. Later, onFinishInflate inflates the row layout into the view and
 * fires that notifier, which calls onViewChanged with this view as the finder. onViewChanged then
 * looks up the eight TextViews by id and stores them in fields inherited from AgreementItemView.
 * Those fields stay null until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class AgreementQueryItemView extends AgreementItemView implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and the fields are wired at most once; a
     * repeat call only reaches the super call.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier eventBus;

    public AgreementQueryItemView(Context context) {
        super(context);

        // the current notifier is swapped to this view's own bus only while registering, then restored. The swap
        // keeps this registration out of any other view's bus.
        eventBus = new OnViewChangedNotifier();
        OnViewChangedNotifier previousBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBus);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_title));
        this.dateView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_start));
        this.codeView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_number));
        this.salesmanView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_name));
        this.amountView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_ze));
        this.balanceView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_yfh));
        this.statusView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_status));
        this.remarkView = ((TextView) finder.internalFindViewById(R.id.item_agreementQuery_remark));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_query, this);
            // Fired after inflation so the ids already exist when onViewChanged looks them up.
            this.eventBus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
