/*
 * Adds the two-level product category row layout to this view once and binds four TextView fields
 * inherited from PromotionItemView3. The constructor passes attributes and a default style to the
 * superclass. It also puts this view on its private notifier, so that notifyViewChanged, called
 * right after inflation, runs onViewChanged to look the children up.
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

public final class ProductCategoryTwoItem extends PromotionItemView3 implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public ProductCategoryTwoItem(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameText = (TextView) hasViews.internalFindViewById(R.id.textProductName);
        countText = (TextView) hasViews.internalFindViewById(R.id.textProductNumber);
        // tagText is bound to the ivPhoto id and cast to TextView, so that view in the layout has
        // to be a TextView.
        tagText = (TextView) hasViews.internalFindViewById(R.id.ivPhoto);
        tipView = (TextView) hasViews.internalFindViewById(R.id.tv_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_two_khpd, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        // Runs whether or not inflation happened on this call, and always after the fields are
        // set.
        super.onFinishInflate();
    }
}
