/*
 * A stock-check search result row, built on StockCheckItemView2, that inflates its own layout and
 * finds its child views through the AndroidAnnotations view notifier. The constructor registers
 * the view as a listener on its private notifier. onFinishInflate inflates the layout once and
 * fires that notifier, which runs onViewChanged to fill the inherited view fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ProductSearchItemView extends StockCheckItemView2 implements HasViews, OnViewChangedListener {  public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers this view with its own notifier, then restores the previous one
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // These fields stay null until the layout is inflated and the notifier fires.
        seqView = finder.internalFindViewById(R.id.tvHH);
        nameView = finder.internalFindViewById(R.id.tvCPMC);
        specView = finder.internalFindViewById(R.id.tvGGXH);
        systemQtyView = finder.internalFindViewById(R.id.tvZMSL);
        actualQtyView = finder.internalFindViewById(R.id.tvPDSL);
        amountView = finder.internalFindViewById(R.id.tvZM);
        unitView = finder.internalFindViewById(R.id.tvPD);
        statusView = finder.internalFindViewById(R.id.tvPDLable);
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated twice when onFinishInflate is called both
        // by hand and by the framework.
        if (!inflated) {
            inflated = true;
            inflate(getContext(),R.layout.list_item_kcpd_search_detail, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
