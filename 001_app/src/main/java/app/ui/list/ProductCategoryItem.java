/*
 * Wires a product category cell to its layout. The constructor registers the view as a listener on
 * its own notifier. The first onFinishInflate inflates the layout into the view and fires that
 * notifier, which runs onViewChanged to look up the name, count, date range, tag, remark and tip
 * views.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ProductCategoryItem extends CategoryItemView7 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductCategoryItem(final Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

        // Registration goes to whichever notifier is current. This view's notifier is swapped in
        // for the call and the previous one is put back, so other views' registrations stay apart.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.injector);

        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {

        this.productNameView = viewFinder.internalFindViewById(R.id.textProductName);
        this.countView = viewFinder.internalFindViewById(R.id.textProductNumber);
        this.dateRangeView = viewFinder.internalFindViewById(R.id.tvSecond);
        this.tagView = viewFinder.internalFindViewById(R.id.ivPhoto);
        this.remarkView = viewFinder.internalFindViewById(R.id.tvBZ);
        this.tipView = viewFinder.internalFindViewById(R.id.tv_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag makes repeat calls skip this block, so the child views are added and
        // looked up only once.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
