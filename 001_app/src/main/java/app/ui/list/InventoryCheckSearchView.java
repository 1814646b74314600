/*
 * Inflates the list_item_kcpd_search layout into this SelectProductItemView subtype and binds
 * countText, dateText and rateText from ids tvHH, tvDate and tvPDR through the AndroidAnnotations
 * view-changed notifier.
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

public final class InventoryCheckSearchView extends SelectProductItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public InventoryCheckSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Temporarily makes viewBinder the current notifier so that registering this listener
        // lands on it, then restores the previous notifier so other views' registrations stay as
        // they were.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewChanged(final HasViews finder) {
        countText = (TextView)finder.internalFindViewById(R.id.tvHH);
        dateText = (TextView)finder.internalFindViewById(R.id.tvDate);
        rateText = (TextView)finder.internalFindViewById(R.id.tvPDR);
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
        // The inflated flag keeps the layout from being added twice if onFinishInflate runs again.
        // Listeners are notified only after inflation, so the three id lookups find the children,
        // and super runs last with the text fields already bound.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_kcpd_search, this);
            viewBinder.notifyViewChanged((HasViews)this);
        }
        super.onFinishInflate();
    }

}
