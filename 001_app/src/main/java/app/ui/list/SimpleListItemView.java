/*
 * Salesman-style list row on the list_item_simple layout. On its first onFinishInflate it inflates
 * that layout into itself and binds its single text view, tvListItem, to salesmanView through its
 * own view-changed notifier.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SimpleListItemView extends SalesmanItemView implements HasViews, OnViewChangedListener {

    // Init by constructor
    public final OnViewChangedNotifier binder;

    public SimpleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The notifier is per instance, so only this view's onViewChanged hears its view-changed
        // event.
        this.binder = new OnViewChangedNotifier();

        // Register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier lastBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back sends listeners registered later by other views to it
        // and not to this view's binder.
        OnViewChangedNotifier.replaceNotifier(lastBinder);
    }

    @Override
    public void onViewChanged(HasViews v) {
        // salesmanView is null until this runs, and stays null if the layout has no tvListItem.
        this.salesmanView = (TextView) v.internalFindViewById(R.id.tvListItem);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated and attached twice when onFinishInflate is
        // called again.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_simple, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
