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


/**
 * Inflating subclass of OrderItemView that wires its child views through the injector on first
 * inflate.
 */
public final class OrderSearchItemView
        extends OrderItemView
        implements HasViews, OnViewChangedListener {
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

    @Override
    public void onViewChanged(HasViews source) {
        // Each lookup returns null when the id is not in the inflated layout; fields then stay
        // null.
        rowNumberView = (TextView) source.internalFindViewById(R.id.tv_hh);
        orderNoView = (TextView) source.internalFindViewById(R.id.tv_ddbh);
        customerNameView = (TextView) source.internalFindViewById(R.id.tv_khmc);
        amountView = (TextView) source.internalFindViewById(R.id.tv_je);
        orderTypeView = (TextView) source.internalFindViewById(R.id.tv_ddlx);
        statusView = (TextView) source.internalFindViewById(R.id.tv_zt);
        timeView = (TextView) source.internalFindViewById(R.id.tv_time);
        remarkView = (TextView) source.internalFindViewById(R.id.tv_bz);
        chView = (TextView) source.internalFindViewById(R.id.tv_ch);
        zengView = (TextView) source.internalFindViewById(R.id.tvZeng);
        cuView = (TextView) source.internalFindViewById(R.id.tvCu);
        tjView = (TextView) source.internalFindViewById(R.id.tvTJ);
        bjView = (TextView) source.internalFindViewById(R.id.tvBJ);
        xyView = (TextView) source.internalFindViewById(R.id.tvXY);
        dhView = (TextView) source.internalFindViewById(R.id.tvDH);
        ywycbjeView = (TextView) source.internalFindViewById(R.id.tv_ywycbje);
        statisticsQuantityView = (StatisticsQuantityView) source.internalFindViewById(R.id.statisticsQuantity);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag keeps the layout from being added twice if onFinishInflate runs again,
        // as it does after bind() calls it by hand.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_order_search, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
