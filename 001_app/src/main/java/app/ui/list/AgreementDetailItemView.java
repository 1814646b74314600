/*
 * Row view that inflates its own item layout once and then fills the title text and recycler view
 * fields it inherits from FixedAssetView. The constructor registers the view as a listener on its
 * own notifier. The first onFinishInflate inflates the layout and fires that notifier, which calls
 * onViewChanged, where each lookup goes through internalFindViewById.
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


public final class AgreementDetailItemView extends FixedAssetView implements HasViews, OnViewChangedListener {

    public AgreementDetailItemView(Context context){
        super(context);
        // register this view with the binder while it is the current notifier
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back leaves the static current notifier as it was for
        // views built after this one.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public boolean inflated = false;
    @Override
    public void onFinishInflate() {
        // The flag lets the layout be inflated only once, even if onFinishInflate runs again, so
        // the children are never added twice.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.agreement_detail_xy_ss_item_layout, this);
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }

    /**
     * Field initializers run right after super(), so the binder already exists when the
     * constructor body registers with it.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews finder) {
        recyclerView = (DelayBindRecyclerView) finder.internalFindViewById(R.id.info_facility_recyclerview);
        titleView = (TextView) finder.internalFindViewById(R.id.view_title_text);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
