/*
 * Header row of the distribution task list. It has a radio button that resets the list to all
 * orders and a button that opens the map fragment. Both handlers reach the owning screen by
 * casting the inherited listener field to ParentHolder. Its owner supplies the tab index, selected
 * date, adapter and order loading. Child views are bound once, when the notifier fires after the
 * first onFinishInflate.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.checkout.on.DistributionMapFragment;
import app.checkout.on.DistributionTaskMapFragment;
import app.checkout.on.ParentHolder;
import app.util2.GuidHelper;


public final class DistributionHeadItemView extends ChoiceRowView implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public DistributionHeadItemView(Context context) {
        super(context);
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        radioButton = finder.internalFindViewById(R.id.distribution_task_head_total);
        actionButton = finder.internalFindViewById(R.id.distribution_task_head_map);
        if (actionButton != null) {
            // The map fragment takes the owner's current tabIndex as orderType and its
            // selectedDate before it is shown. listener must already be a ParentHolder here, or
            // the cast throws ClassCastException.
            actionButton.setOnClickListener(v -> {
                ParentHolder holder = (ParentHolder) listener;
                DistributionTaskMapFragment fragment = DistributionMapFragment.newInstance();
                fragment.orderType = holder.owner.tabIndex;
                fragment.selectedDate = holder.owner.selectedDate;
                holder.owner.activity.showFragment(fragment, false);
            });
        }
        if (radioButton != null) {
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Only checking reloads; unchecking does nothing. The adapter selection is cleared
                // to -1 and redrawn, the request id and keyword are reset, and orders are loaded
                // with the same empty GUID that was just stored as currentRequestId.
                if (isChecked) {
                    ParentHolder holder = (ParentHolder) listener;
                    holder.owner.listAdapter.selectedIndex = -1;
                    holder.owner.listAdapter.notifyDataSetChanged();
                    holder.owner.currentRequestId = GuidHelper.emptyGuid();
                    holder.owner.keyword = "";
                    holder.owner.loadOrders(GuidHelper.emptyGuid());
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and view binding run only on the first call; later calls go straight to the
        // superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_distribution_task_head_list_item, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
