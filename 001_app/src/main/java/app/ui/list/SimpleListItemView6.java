/*
 * Provides a single-text list row. It inflates the simple item layout into itself and points the
 * inherited mcText field at its tvListItem text view. The constructor subscribes the view to its
 * own notifier. onFinishInflate inflates the layout once and fires the notifier, which triggers
 * the lookup in onViewChanged, so mcText stays unset until then.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SimpleListItemView6 extends ItemCardView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SimpleListItemView6(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier temp = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(temp);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.mcText = (TextView) finder.internalFindViewById(R.id.tvListItem);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops repeated onFinishInflate calls from adding the layout twice.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_simple, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
