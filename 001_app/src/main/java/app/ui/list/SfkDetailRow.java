package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of SaleDetailItemView2: inflates the receipt detail row and binds its texts.
 */
public final class SfkDetailRow extends SaleDetailItemView2 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the receipt layout is added only once.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SfkDetailRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The listener registers with this row's binder, and the previous notifier is restored
        // afterwards so an enclosing view's binding is left alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_sfk_detail, this);
            // Runs after inflation so onViewChanged can find the children of the layout just
            // added.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        productNameText = finder.internalFindViewById(R.id.tvProductName);
        productNameHtmlText = finder.internalFindViewById(R.id.tvProductNameHtml);
        categoryText = finder.internalFindViewById(R.id.tvCategory);
        remarkText = finder.internalFindViewById(R.id.tvBZ);
        cashText = finder.internalFindViewById(R.id.tvCash);
        payLabel = finder.internalFindViewById(R.id.tvPayLabel);
        discountText = finder.internalFindViewById(R.id.tvDiscount);
        cardAmountText = finder.internalFindViewById(R.id.tvCardAmount);
        receivableText = finder.internalFindViewById(R.id.tvReceivable);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
