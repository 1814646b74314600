/*
 * Adds the stock list row layout to this view on the first onFinishInflate and binds seven
 * TextView fields inherited from InventoryItemView, from row id and product name through to the
 * price text. Inflation and binding are chained. onFinishInflate inflates and then notifies the
 * private notifier, which the constructor registered this view with, and that calls onViewChanged
 * to find each child by id.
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

public final class StockItemView extends InventoryItemView implements HasViews, OnViewChangedListener {
    /**
     * Keeps repeated onFinishInflate calls from inflating the layout a second time and duplicating
     * its children.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public StockItemView(Context context, AttributeSet attrs, int defaultView) {
        super(context, attrs, defaultView);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        idText = (TextView) hasViews.internalFindViewById(R.id.tvRowId);
        nameText = (TextView) hasViews.internalFindViewById(R.id.tvProductName);
        availableText = (TextView) hasViews.internalFindViewById(R.id.tvKykc);
        todayText = (TextView) hasViews.internalFindViewById(R.id.tvJrkc);
        frozenText = (TextView) hasViews.internalFindViewById(R.id.tvDjkc);
        codeText = (TextView) hasViews.internalFindViewById(R.id.tvGGXH);
        priceText = (TextView) hasViews.internalFindViewById(R.id.tvBjdj);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through this view's own findViewById, which returns null for an id missing
        // from the layout.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_stock, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
