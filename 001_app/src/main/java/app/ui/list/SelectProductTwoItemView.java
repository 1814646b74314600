/*
 * Product category list item that inflates list_item_select_product_category_two_add_order into
 * itself once and binds six inherited text fields from it. The constructor registers the view with
 * its own notifier. onFinishInflate inflates the layout and then fires that notifier, which calls
 * onViewChanged to do the lookups.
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


/**
 * 选择商品分类列表项
 */
public final class SelectProductTwoItemView extends PromotionItemView7 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SelectProductTwoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        // Registration goes into this view's binder, and the previous static notifier is put back
        // right away.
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
        this.nameView = (TextView) v.internalFindViewById(R.id.textProductName);
        this.countView = (TextView) v.internalFindViewById(R.id.textProductNumber);
        this.dateView = (TextView) v.internalFindViewById(R.id.tvSecond);
        // tagView is bound as a TextView under the ivPhoto id, so the layout element with that id
        // must be a TextView, or this cast throws ClassCastException.
        this.tagView = (TextView) v.internalFindViewById(R.id.ivPhoto);
        this.remarkView = (TextView) v.internalFindViewById(R.id.tvBZ);
        this.tipView = (TextView) v.internalFindViewById(R.id.tv_tip);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // The flag prevents inflating twice, and notifying only after inflation lets the lookups
        // find the children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_add_order, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
