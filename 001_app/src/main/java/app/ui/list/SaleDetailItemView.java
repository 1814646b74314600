/*
 * Builds a sale detail list row over ProductListItemView. The constructor registers the row with
 * its own notifier, and the first onFinishInflate inflates the sale detail layout into the row and
 * fires that notifier. onViewChanged then fills the twelve inherited text and image fields by id.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaleDetailItemView extends ProductListItemView
        implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SaleDetailItemView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Registration goes to binder alone; the earlier current notifier is restored so it keeps
        // serving other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.tvNumber = (TextView)hasViews.internalFindViewById(R.id.tvHH);
        this.tvProductName = (TextView)hasViews.internalFindViewById(R.id.tvCPMC);
        // tvPromotionTag is bound to the sale type name view in this layout.
        this.tvPromotionTag = (TextView)hasViews.internalFindViewById(R.id.tvSaleTypeName);
        this.tvSpec = (TextView)hasViews.internalFindViewById(R.id.tvGGXH);
        this.tvQuantity = (TextView)hasViews.internalFindViewById(R.id.tvSL);
        this.tvAmount = (TextView)hasViews.internalFindViewById(R.id.tvJE);
        this.tvPrice = (TextView)hasViews.internalFindViewById(R.id.tvDJ);
        this.tvDate = (TextView)hasViews.internalFindViewById(R.id.tvSCRQ);
        this.tvRemark = (TextView)hasViews.internalFindViewById(R.id.tv_bz);
        this.tvPriceDetail = (TextView)hasViews.internalFindViewById(R.id.tv_ywycbj);
        this.ivFlag = (ImageView)hasViews.internalFindViewById(R.id.iv_pzt_flag);
        this.tvBarcode = (TextView)hasViews.internalFindViewById(R.id.labTM);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Calls findViewById on this row; after inflation the ids resolve to children of the sale
        // detail layout.
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Views stay null until this first pass; later calls skip straight to
        // super.onFinishInflate.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_sale_detail, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
