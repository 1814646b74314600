/*
 * Builds a list row whose layout is inflated from list_item_khye_group and whose nameView and
 * amountView fields, inherited from UploadDataItemView6, are looked up by id once inflation is
 * done. The constructor registers the row as a listener on its own notifier. onFinishInflate then
 * inflates once and notifies, which runs onViewChanged to bind the two fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class GroupItemView extends UploadDataItemView6 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewState = new OnViewChangedNotifier();

    public GroupItemView(Context context, AttributeSet p_attrs, int p_styleRecId) {
        super(context, p_attrs, p_styleRecId);
        // Register this view with its own notifier, then restore the previous one.
        OnViewChangedNotifier __finder = OnViewChangedNotifier.replaceNotifier(viewState);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(__finder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Both lookups go through internalFindViewById, so they only find views that are inside
        // this row after inflation.
        this.nameView = finder.internalFindViewById(R.id.lblPPMC);

        this.amountView = finder.internalFindViewById(R.id.lblYSK);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes repeated onFinishInflate calls inflate the layout and notify only once.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_khye_group, this);
            viewState.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
