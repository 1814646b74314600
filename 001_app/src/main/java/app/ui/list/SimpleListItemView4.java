/*
 * Gives an ItemRowView a concrete layout: the constructor registers the view for binding,
 * onFinishInflate inflates a simple list item layout once, and the notifier then triggers
 * onViewChanged, which binds the single name view.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;


public final class SimpleListItemView4
extends ItemRowView
implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and bound only once per instance.
     */
    public boolean isInflated = false;
    public final OnViewChangedNotifier listeners = new OnViewChangedNotifier();

    public SimpleListItemView4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(this.listeners);
        // This view is registered on its own notifier, and the previous notifier is restored right
        // away so views built later are not registered here.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saved);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.isInflated) {
            this.isInflated = true;
            // Children are attached directly to this view before notifying, so the lookup below
            // can find them.
            LinearLayout.inflate(this.getContext(), R.layout.list_item_simple, this);
            this.listeners.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // nameView is null if the layout has no tvListItem.
        this.nameView = viewFinder.internalFindViewById(R.id.tvListItem);
    }

}
