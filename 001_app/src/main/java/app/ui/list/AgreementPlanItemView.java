/*
 * Row view that inflates the operation plan item layout once and then fills the recycler view,
 * title and extra text fields it inherits from ReturnPlanView2. Registration happens in the
 * constructor on a private notifier. The first onFinishInflate inflates the layout and fires that
 * notifier, which calls onViewChanged to look the children up by id.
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


public final class AgreementPlanItemView extends ReturnPlanView2 implements HasViews, OnViewChangedListener {

    public AgreementPlanItemView(Context context){
        super(context);
        // register this view with the binder while it is the current notifier
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Restoring the previous notifier keeps this registration from leaking into views
        // constructed later.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public boolean inflated = false;
    @Override
    public void onFinishInflate() {
        // Guarded so that a repeated onFinishInflate neither inflates the layout a second time nor
        // rebinds the fields.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.agreement_operation_plan_item_layout, this);
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews finder) {

        recyclerView = (DelayBindRecyclerView) finder.internalFindViewById(R.id.plan_item_recyclerview);
        titleView = (TextView) finder.internalFindViewById(R.id.view_title_text);
        // The extra field is bound to the title button id, so it is the clickable text beside the
        // title.
        extraView = (TextView) finder.internalFindViewById(R.id.view_title_btn);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

}
