/*
 * Inflates the distributorsalestaskview layout into this UploadDataItemView3 subtype and binds
 * nameText from it through the AndroidAnnotations view-changed notifier.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DistributorSalesTaskView extends UploadDataItemView3 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public DistributorSalesTaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Temporarily makes viewBinder the current notifier so that registering this listener
        // lands on it, then restores the previous notifier so other views' registrations are
        // untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewChanged(final HasViews finder) {
        nameText = (TextView)finder.internalFindViewById(R.id.ywyxm);
    }

   /**
    * {@inheritDoc}
    */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T)findViewById(id);
    }

   /**
    * {@inheritDoc}
    */
    @Override
    public void onFinishInflate() {
        // The inflated flag keeps the layout from being added twice when onFinishInflate runs more
        // than once. Listeners are notified only after inflating, so the id lookups find the
        // children, and super runs last so it sees nameText already set.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.distributorsalestaskview, this);
            viewBinder.notifyViewChanged((HasViews)this);
        }
        super.onFinishInflate();
    }


}
