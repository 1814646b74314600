/*
 * Builds a promotion row view whose child widgets come from an inflated layout rather than from
 * code. The constructor registers this view as a listener on its own notifier, rowTable.
 * onFinishInflate inflates the layout into the view and then fires that notifier, which calls
 * onViewChanged to look up each child by id and store it in the inherited fields.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductCategoryItemView2 extends PromotionItemView  implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier rowTable;
    public boolean inflated;

    public ProductCategoryItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inflated = false;
        this.rowTable = new OnViewChangedNotifier();
        // replaceNotifier swaps in rowTable and returns the previous notifier; putting that one
        // back right after registering keeps this view's listener on rowTable alone.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.rowTable);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameText = finder.internalFindViewById(R.id.textProductName);
        this.subText = finder.internalFindViewById(R.id.textProductNumber);
        this.dateRangeText = finder.internalFindViewById(R.id.tvSecond);
        this.tagText = finder.internalFindViewById(R.id.ivPhoto);
        this.remarkText = finder.internalFindViewById(R.id.tvBZ);
        this.tipView = finder.internalFindViewById(R.id.tv_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a repeated onFinishInflate call from inflating the layout and binding the
        // children a second time.
        if (!this.inflated) {
             this.inflated = true;
            Context context = this.getContext();
            int layoutId = R.layout.list_item_select_product_category_two_distributor;
            LinearLayout.inflate(context, layoutId, this);
            // This must come after inflate: onViewChanged finds children with findViewById, which
            // would return null before the layout exists.
            this.rowTable.notifyViewChanged(this);
        }

        super.onFinishInflate();
    }
}
