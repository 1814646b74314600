/*
 * Order search list row that inflates list_item_order_search into itself and then fills the view
 * fields inherited from OrderItemView by id. The constructor registers this view as a listener on
 * its own OnViewChangedNotifier. onFinishInflate inflates the layout once and notifies that
 * injector, which calls onViewChanged to look up the child views. Those fields are not set here
 * until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;


public final class OrderSearchItemView
        extends OrderItemView
        implements HasViews, OnViewChangedListener {
    /**
     * Set on the first onFinishInflate, so a repeated call does not inflate the layout a second
     * time and add duplicate child views.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public OrderSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The static current notifier is swapped to this view's injector only for the registration call, then
        // restored, so other views' registrations are not disturbed.
        OnViewChangedNotifier tmpInjector = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(tmpInjector);
    }

    /**
     * Each lookup yields null when the layout has no view with that id, and a view of another
     * class fails its cast. statisticsQuantity must be a StatisticsQuantityView.
     */
    @Override
    public void onViewChanged(HasViews source) {
        orderIdView = (TextView) source.internalFindViewById(R.id.tv_hh);
        orderNoView = (TextView) source.internalFindViewById(R.id.tv_ddbh);
        customerView = (TextView) source.internalFindViewById(R.id.tv_khmc);
        amountView = (TextView) source.internalFindViewById(R.id.tv_je);
        typeView = (TextView) source.internalFindViewById(R.id.tv_ddlx);
        statusView = (TextView) source.internalFindViewById(R.id.tv_zt);
        dateView = (TextView) source.internalFindViewById(R.id.tv_time);
        remarkView = (TextView) source.internalFindViewById(R.id.tv_bz);
        deliveryView = (TextView) source.internalFindViewById(R.id.tv_ch);
        flagYzpView = (TextView) source.internalFindViewById(R.id.tvZeng);
        flagCxView = (TextView) source.internalFindViewById(R.id.tvCu);
        flagTjView = (TextView) source.internalFindViewById(R.id.tvTJ);
        flagBjView = (TextView) source.internalFindViewById(R.id.tvBJ);
        flagXyView = (TextView) source.internalFindViewById(R.id.tvXY);
        flagDhbdView = (TextView) source.internalFindViewById(R.id.tvDH);
        contractView = (TextView) source.internalFindViewById(R.id.tv_ywycbje);
        quantityView = (StatisticsQuantityView) source.internalFindViewById(R.id.statisticsQuantity);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_order_search, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
