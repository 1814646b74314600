/*
 * Builds a price-history row over PriceRowView. The constructor registers the row with its own
 * notifier, and onFinishInflate inflates the history layout once into the row and fires that
 * notifier. onViewChanged then fills the five inherited text fields by id, so those fields stay
 * null until the first onFinishInflate.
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

public final class ChoosePriceHistoryItem extends PriceRowView
        implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public ChoosePriceHistoryItem(Context context) {
        super(context);
        // Temporarily swaps in binder so the static register call attaches this row to it, then
        // puts the earlier notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.rowIdView = (TextView)hasViews.internalFindViewById(R.id.tv_row_num);
        this.fromUnitView = (TextView)hasViews.internalFindViewById(R.id.tv_big_price);
        this.unitRatioView = (TextView)hasViews.internalFindViewById(R.id.tv_small_price);
        this.dateView = (TextView)hasViews.internalFindViewById(R.id.tv_rq);
        this.detailView = (TextView)hasViews.internalFindViewById(R.id.tv_sl);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            // Set before inflating, so a repeated onFinishInflate skips both the inflate and the
            // rebinding.
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.view_choose_history_product_price_item_layout, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
