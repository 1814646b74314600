/*
 * Inflates the sale preview detail layout into a ProductItemView4 and binds its index, name,
 * badge, model, amount, quantity, date, unit and barcode text fields. The initializer registers
 * the view on its own notifier. onFinishInflate inflates once and notifies, and onViewChanged then
 * resolves every field by id. Until then the inherited fields are not assigned by this class.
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


public final class PreviewSaleDetailView extends ProductItemView4 implements HasViews, OnViewChangedListener {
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
        // Nine text fields are assigned; any id missing from list_item_preview_sale_detail leaves
        // its field null.
        indexText = (TextView)vf.internalFindViewById(R.id.tvHH);
        nameText = (TextView)vf.internalFindViewById(R.id.tvCPMC);
        promotionBadge = (TextView)vf.internalFindViewById(R.id.tvSaleTypeName);
        modelText = (TextView)vf.internalFindViewById(R.id.tvGGXH);
        amountText = (TextView)vf.internalFindViewById(R.id.tvJE);
        quantityText = (TextView)vf.internalFindViewById(R.id.tvSL);
        dateText = (TextView)vf.internalFindViewById(R.id.tvDJ);
        unitText = (TextView)vf.internalFindViewById(R.id.tvSCRQ);
        barcodeText = (TextView)vf.internalFindViewById(R.id.tvTM);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen only on the first call, so calling onFinishInflate again
        // keeps the existing children.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_preview_sale_detail, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    public PreviewSaleDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
