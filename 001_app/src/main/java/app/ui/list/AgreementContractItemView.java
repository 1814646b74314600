/*
 * Inflates the agreement contract item layout into itself the first time onFinishInflate runs,
 * then hands its child views to the inherited photoList and titleText fields. The constructor
 * registers this view as a listener on its own viewBinder. onFinishInflate inflates the layout and
 * fires that binder, which calls onViewChanged, and onViewChanged looks the children up through
 * internalFindViewById.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;


public final class AgreementContractItemView extends AgreementPhotoView implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and bound once; a second call would
     * otherwise add a duplicate set of children.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public AgreementContractItemView(Context context) {
        super(context);
        // The static current notifier slot is swapped to this view's binder only for the registerOnViewChangedListener call, then
        // restored, so nested construction of other views keeps its own binder.
        OnViewChangedNotifier c_2Var = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(c_2Var);
    }

    @Override // OnViewChangedListener
    public void onViewChanged(HasViews aVar) {
        this.photoList = (DelayBindRecyclerView) aVar.internalFindViewById(R.id.contract_item_recyclerview);
        this.titleText = (TextView) aVar.internalFindViewById(R.id.view_title_text);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.agreement_operation_contract_item_layout, this);
            // Must run after inflate, since onViewChanged looks up children that exist only once
            // the layout has been added to this view.
            viewBinder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
