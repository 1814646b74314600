/*
 * Sale summary row that inflates list_item_sale_summary into itself on the first onFinishInflate.
 * It then binds the name, spec, quantity, amount, line number and sale type text views through an
 * AndroidAnnotations notifier.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaleSummaryRow extends SaleLineView
        implements HasViews, OnViewChangedListener {

    public SaleSummaryRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Makes viewBinder the global notifier for the moment so this row registers with its own
        // binder, then restores the previous one.
        OnViewChangedNotifier oldVB = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldVB);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // The flag stops repeat calls from inflating the layout again. notifyViewChanged triggers
        // onViewChanged, which fills the text view fields.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_sale_summary, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews view) {
        nameText = view.internalFindViewById(R.id.tvCPMC);
        specText = view.internalFindViewById(R.id.tvGGXH);
        quantityText = view.internalFindViewById(R.id.tvSL);
        amountText = view.internalFindViewById(R.id.tvJE);
        indexText = view.internalFindViewById(R.id.tvHH);
        unitText = view.internalFindViewById(R.id.tvSaleType);
    }

}
