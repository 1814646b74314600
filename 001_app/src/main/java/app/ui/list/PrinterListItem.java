/*
 * Builds a printer list entry over SpinnerItemView. The constructor registers the entry with its
 * own notifier, and the first onFinishInflate inflates the printer layout into it and fires that
 * notifier, so onViewChanged fills the inherited name and icon views by id.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrinterListItem extends SpinnerItemView
        implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public PrinterListItem(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The notifier swap lasts only for registration; restoring the previous one keeps other
        // views being built from binding to this entry.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.nameView = (TextView)hasViews.internalFindViewById(R.id.tvListItem);
        this.iconView = (ImageView)hasViews.internalFindViewById(R.id.ig);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Lookups search this view's subtree, which after inflation holds the printer layout.
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_printer, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
