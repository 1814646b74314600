/*
 * Builds a category list row by inflating its own layout into itself and then filling the view
 * fields inherited from CategoryItemView. The constructor registers the row with its private
 * notifier. Later, onFinishInflate inflates the layout once and fires that notifier, which calls
 * onViewChanged to look each view up by id.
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

public final class CategoryProductItem extends CategoryItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so the layout is never inflated into this row twice.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public CategoryProductItem(Context context) {
        super(context);
        // Makes binder the current notifier only long enough to register this row, then restores
        // whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.tvCategoryName = (TextView)hasViews.internalFindViewById(R.id.textProductName);
        this.tvCount = (TextView)hasViews.internalFindViewById(R.id.textProductNumber);
        this.tvTip = (TextView)hasViews.internalFindViewById(R.id.tv_tip);
        this.btnSelect = (TextView)hasViews.internalFindViewById(R.id.tv_Expandable);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_select_product_category_khpd, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
