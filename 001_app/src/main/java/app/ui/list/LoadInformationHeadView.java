/*
 * Inflates the load information header layout into a ProductPriceItemView2 and fills its product,
 * quantity, price, amount and remark text fields. The initializer registers this view with its own
 * OnViewChangedNotifier. onFinishInflate inflates the layout once and then notifies, which calls
 * onViewChanged to bind the fields. The fields inherited from the superclass are therefore usable
 * only after onFinishInflate.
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


public final class LoadInformationHeadView extends ProductPriceItemView2 implements HasViews, OnViewChangedListener {
    public boolean inited = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    {
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier top = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(top);
    }
    @Override
    public void onViewChanged(HasViews vf) {
        // Eleven text fields are bound here, one per quantity and price unit plus name, spec,
        // date, amount and remark. Any id missing from list_item_load_information_head leaves its
        // field null.
        productNameText = (TextView)vf.internalFindViewById(R.id.textView_listItem_name);
        specText = (TextView)vf.internalFindViewById(R.id.textView_listItem_amount);
        dateText = (TextView)vf.internalFindViewById(R.id.textView_listItem_date);
        bigQuantityText = (TextView)vf.internalFindViewById(R.id.textView_listItem_bigAmount);
        midQuantityText = (TextView)vf.internalFindViewById(R.id.textView_listItem_middleAmount);
        smallQuantityText = (TextView)vf.internalFindViewById(R.id.textView_listItem_smallAmount);
        bigPriceText = (TextView)vf.internalFindViewById(R.id.textView_listItem_bigPrice);
        midPriceText = (TextView)vf.internalFindViewById(R.id.textView_listItem_middlePrice);
        smallPriceText = (TextView)vf.internalFindViewById(R.id.textView_listItem_smallPrice);
        amountText = (TextView)vf.internalFindViewById(R.id.textView_listItem_money);
        remarkText = (TextView)vf.internalFindViewById(R.id.textView_listItem_remarks);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The inited flag makes inflation and field binding happen only on the first call, while
        // super.onFinishInflate runs every time.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_load_information_head, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * The constructor only passes attrs and defStyle to the superclass; the layout is not inflated
     * until onFinishInflate is called.
     */
    public LoadInformationHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
