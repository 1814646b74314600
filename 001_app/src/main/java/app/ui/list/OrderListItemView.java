/*
 * Provides an order summary list row. It inflates the order item layout into itself and fills the
 * inherited summary text fields and the statistics quantity view from that layout's ids. The
 * constructor subscribes the view to its own notifier. onFinishInflate inflates the layout once
 * and fires the notifier, and onViewChanged does the lookups, so none of those fields is set
 * before onFinishInflate runs.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;


public final class OrderListItemView extends OrderSummaryView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public OrderListItemView(Context context) {
        super(context);
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier temp = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(temp);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // The view found under statisticsQuantity is cast to StatisticsQuantityView, so the layout
        // must hold that type under this id or the cast fails.
        this.quantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
        this.orderNoText = (TextView) finder.internalFindViewById(R.id.tv_ddbh);
        this.customerText = (TextView) finder.internalFindViewById(R.id.tv_khmc);
        this.amountText = (TextView) finder.internalFindViewById(R.id.tv_je);
        this.timeText = (TextView) finder.internalFindViewById(R.id.tv_sj);
        this.typeText = (TextView) finder.internalFindViewById(R.id.tv_ddlx);
        this.remarkText = (TextView) finder.internalFindViewById(R.id.tv_bz);
        this.weightText = (TextView) finder.internalFindViewById(R.id.tv_dw);
        this.volumeText = (TextView) finder.internalFindViewById(R.id.tv_tj);
        this.salesmanText = (TextView) finder.internalFindViewById(R.id.tv_ywy);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag stops repeated onFinishInflate calls from inflating a second copy of
        // the layout; super.onFinishInflate still runs on every call.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_yps_order, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
