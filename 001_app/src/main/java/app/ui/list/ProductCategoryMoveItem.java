/*
 * Adds the category-move list row layout to this view on the first onFinishInflate and binds four
 * TextView fields inherited from CategoryItemView2: name, tag, count and action button. Binding
 * happens in onViewChanged, which is reached through this view's own notifier that the constructor
 * registers it with, and children are found with findViewById.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductCategoryMoveItem extends CategoryItemView2 implements HasViews, OnViewChangedListener {
    /**
     * Set on first inflation so that a second onFinishInflate call does not add the layout's
     * children again.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public ProductCategoryMoveItem(Context context) {
        super(context);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameText = (TextView) hasViews.internalFindViewById(R.id.textProductName);
        tagView = (TextView) hasViews.internalFindViewById(R.id.textProductNumber);
        countText = (TextView) hasViews.internalFindViewById(R.id.tv_tip);
        // actionButton is held as a TextView, so the layout's tv_Expandable view must be a
        // TextView or this cast fails.
        actionButton = (TextView) hasViews.internalFindViewById(R.id.tv_Expandable);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_move, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
