/*
 * Product category list item built from a Context alone. It inflates
 * list_item_select_product_category_add_order into itself once and binds the inherited product
 * name, count, tip and action text fields. The constructor registers the view with a per-view
 * notifier, which onFinishInflate fires after inflating.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * 选择商品分类列表项
 */
public final class SelectProductCategoryItemView2 extends CategoryRowView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * With only this constructor, the view is created from code; inflating it from XML would need
     * a constructor that takes an AttributeSet.
     */
    public SelectProductCategoryItemView2(Context context) {
        super(context);
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void onViewChanged(HasViews v) {
        this.productNameText = (TextView) v.internalFindViewById(R.id.textProductName);
        this.countText = (TextView) v.internalFindViewById(R.id.textProductNumber);
        this.tipText = (TextView) v.internalFindViewById(R.id.tv_tip);
        this.actionButton = (TextView) v.internalFindViewById(R.id.tv_Expandable);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // Inflation happens inside the guard and before notifying, so the lookups run against the
        // new children exactly once.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_add_order, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
