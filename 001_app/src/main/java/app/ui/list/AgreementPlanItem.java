/*
 * Builds a list row that adds its own layout the first time onFinishInflate runs and then binds
 * the recycler view and title text fields it inherits from ReturnPlanView. The constructor puts
 * this view on its private notifier, so the notifyViewChanged call after inflation reaches
 * onViewChanged, which looks the children up through internalFindViewById.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgreementPlanItem extends ReturnPlanView implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is added only once, even when it is called both by code
     * and by the framework.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public AgreementPlanItem(Context context) {
        super(context);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = (DelayBindRecyclerView) hasViews.internalFindViewById(R.id.detail_planItem_recyclerview);
        titleText = (TextView) hasViews.internalFindViewById(R.id.view_title_text);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.agreement_detail_xy_fhjh_item_layout, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        // Runs after the fields are bound, so any superclass code here can already use them.
        super.onFinishInflate();
    }
}
