/*
 * Category row built on the list_item_select_product_category_two_move layout. On its first
 * onFinishInflate it inflates that layout into itself and binds the category name, count and tip
 * text views through its own view-changed notifier.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class ProductCategoryMoveItemView extends CategoryHeaderView implements HasViews, OnViewChangedListener {

    // Init by constructor
    public final OnViewChangedNotifier binder;

    public ProductCategoryMoveItemView(Context context) {
        super(context);

        // A notifier per instance means the view-changed event raised in onFinishInflate reaches
        // only this view's onViewChanged.
        this.binder = new OnViewChangedNotifier();

        // Register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier lastBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // After the previous notifier is restored, registrations made later by other views go
        // there instead of into this view's binder.
        OnViewChangedNotifier.replaceNotifier(lastBinder);
    }

    @Override
    public void onViewChanged(HasViews v) {
        this.categoryNameText = (TextView) v.internalFindViewById(R.id.textProductName);
        this.countText = (TextView) v.internalFindViewById(R.id.textProductNumber);
        this.tipText = (TextView) v.internalFindViewById(R.id.tv_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // The flag blocks a second inflation, which would attach the layout's children again. The
        // text view fields stay null until this has run.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_select_product_category_two_move, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
