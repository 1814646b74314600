package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.PriceSchemeFlowLayout;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of SaleItemView7: inflates the single-unit sale row and binds its child
 * views once the layout exists; the plus and minus buttons go to onClick8.
 */
public final class SaleItemView7_ extends SaleItemView7 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is added only once, even when the method is called by
     * hand and again by the framework.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SaleItemView7_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes this view's own binder current just long enough to register the listener, then
        // puts back the previous notifier so a view being built around this one keeps its binder.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            // The layout must be inflated before the notify call, or the lookups in onViewChanged
            // find nothing.
            inflate(getContext(), R.layout.list_item_sale_item_single_unit, this);
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        productNameView = finder.internalFindViewById(R.id.tvProductName);
        imageView = finder.internalFindViewById(R.id.iv_image);
        vipIcon = finder.internalFindViewById(R.id.iv_pzt_flag);
        priceLevelView = finder.internalFindViewById(R.id.labZHCJJ);
        hintView = finder.internalFindViewById(R.id.tvKC);
        tipView = finder.internalFindViewById(R.id.tv_tip);
        minusButton = finder.internalFindViewById(R.id.subtraction);
        quantityInput = finder.internalFindViewById(R.id.txtSL);
        plusButton = finder.internalFindViewById(R.id.addition);
        unitView = finder.internalFindViewById(R.id.tvDW);
        priceInput = finder.internalFindViewById(R.id.txtDj);
        unitLabel = finder.internalFindViewById(R.id.tv_price);
        amountInput = finder.internalFindViewById(R.id.txtJE);
        dateInput = finder.internalFindViewById(R.id.et_scrq);
        lsxsView = finder.internalFindViewById(R.id.tv_lsxs);
        remarkInput = finder.internalFindViewById(R.id.tv_bz);
        totalView = finder.internalFindViewById(R.id.tvSlSum);
        errorView = finder.internalFindViewById(R.id.txtdjErr);
        messageView = finder.internalFindViewById(R.id.tv_message);
        schemeLayout = finder.internalFindViewById(R.id.priceSchemeFlowLayout);
        // One listener serves both buttons; onClick8 tells them apart by the view it is given.
        View.OnClickListener stepListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaleItemView7_.this.onClick8(view);
            }
        };
        // A layout without the button leaves the field null, so the listener is only set when the
        // view exists.
        if (minusButton != null) {
            minusButton.setOnClickListener(stepListener);
        }
        if (plusButton != null) {
            plusButton.setOnClickListener(stepListener);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
