/*
 * Category row built on the list_item_select_product_category_order layout. On its first
 * onFinishInflate it inflates that layout into itself and binds four text views: name, count, tip
 * and the expandable click view.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class ProductCategoryOrderItemView extends CategoryItemView3 implements HasViews, OnViewChangedListener {

    // Init by constructor
    public final OnViewChangedNotifier binder;

    public ProductCategoryOrderItemView(Context context) {
        super(context);

        // Each row gets its own notifier, so notifyViewChanged in onFinishInflate calls back only
        // this row.
        this.binder = new OnViewChangedNotifier();

        // Register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier lastBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Restoring the previous notifier keeps listeners registered later by other views from
        // landing in this row's binder.
        OnViewChangedNotifier.replaceNotifier(lastBinder);
    }

    @Override
    public void onViewChanged(HasViews v) {
        this.nameView = (TextView) v.internalFindViewById(R.id.textProductName);
        this.countView = (TextView) v.internalFindViewById(R.id.textProductNumber);
        this.tipView = (TextView) v.internalFindViewById(R.id.tv_tip);
        // The click view comes from tv_Expandable, and like the others it is null if the layout
        // has no such id.
        this.clickView = (TextView) v.internalFindViewById(R.id.tv_Expandable);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // Inflation happens only on the first call, because inflating with this view as root
        // attaches the children again each time. onViewChanged runs right after, so the fields are
        // ready once this returns.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_select_product_category_order, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
