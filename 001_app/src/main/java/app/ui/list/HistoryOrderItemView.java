/*
 * History-order list row that inflates its layout into itself once and binds the inherited text,
 * progress and container fields by id. The constructor registers the view with its own notifier.
 * The first onFinishInflate inflates the layout and fires that notifier, which runs onViewChanged
 * to fill the fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class HistoryOrderItemView extends OrderLineItemView2 implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public HistoryOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static current notifier is borrowed for registration and then restored.
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Field names from the parent class do not match the layout ids one to one. For example,
        // bigPriceText is bound to the product-name view, slText to the money view and divider to
        // the change-tip view. Check both sides before renaming either.
        rowNumText = finder.internalFindViewById(R.id.textView_history_order_number);
        bigPriceText = finder.internalFindViewById(R.id.textView_history_order_productName);
        smallPriceText = finder.internalFindViewById(R.id.textView_history_order_model);
        rqText = finder.internalFindViewById(R.id.textView_history_order_complimentary);
        slText = finder.internalFindViewById(R.id.textView_history_order_money);
        remainText = finder.internalFindViewById(R.id.textView_history_order_repay);
        summaryText = finder.internalFindViewById(R.id.textView_history_order_orderCount);
        // progressBar and progressContainer are bound to the percent view and its surrounding
        // relative layout, which are separate ids.
        progressBar = finder.internalFindViewById(R.id.view_history_order_percent);
        progressContainer = finder.internalFindViewById(R.id.relativeLayout_history_order);
        divider = finder.internalFindViewById(R.id.textView_history_order_change_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second onFinishInflate from inflating the layout into this view again
        // or rebinding the fields.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_history_order_detalis, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
