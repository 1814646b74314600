/*
 * Builds a list item that inflates its own layout and binds three text views into fields inherited
 * from PromotionItemView4. The constructor registers the view as the listener of its own notifier.
 * onFinishInflate inflates the layout once and fires the notifier, which runs onViewChanged to
 * fill in the fields.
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


public final class CategoryTwoOrderView extends PromotionItemView4 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier inflater = new OnViewChangedNotifier();

    /**
     * The static current notifier is swapped only around the registerOnViewChangedListener call and then restored to its previous
     * value.
     */
    public CategoryTwoOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        OnViewChangedNotifier oldBus = OnViewChangedNotifier.replaceNotifier(inflater);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(oldBus);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // The lookups search the layout inflated by onFinishInflate. An id absent from that layout
        // leaves the field null.
        this.categoryNameText = (TextView) viewFinder.internalFindViewById(R.id.textProductName);
        this.countText = (TextView) viewFinder.internalFindViewById(R.id.textProductNumber);
        this.tipIcon = (TextView) viewFinder.internalFindViewById(R.id.tv_tip);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // The inflated flag limits inflation to the first call. The notify after inflating is what
        // triggers onViewChanged.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_order, this);
            this.inflater.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
