package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Inflating subclass of OrderItemView that wires its child views through the injector on first
 * inflate.
 */
public final class OrderSearchItemView
        extends OrderItemView
        implements a, b {
    public boolean inflated = false;
    public final c_2 injector = new c_2();

    public OrderSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The static c_2.b is swapped to this view's injector only for the registration call, then
        // restored, so other views' registrations are not disturbed.
        c_2 tmpInjector = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = tmpInjector;
    }

    @Override
    public void a(a source) {
        // Each lookup returns null when the id is not in the inflated layout; fields then stay
        // null.
        rowNumberView = (TextView) source.b(R.id.tv_hh);
        orderNoView = (TextView) source.b(R.id.tv_ddbh);
        customerNameView = (TextView) source.b(R.id.tv_khmc);
        amountView = (TextView) source.b(R.id.tv_je);
        orderTypeView = (TextView) source.b(R.id.tv_ddlx);
        statusView = (TextView) source.b(R.id.tv_zt);
        timeView = (TextView) source.b(R.id.tv_time);
        remarkView = (TextView) source.b(R.id.tv_bz);
        chView = (TextView) source.b(R.id.tv_ch);
        zengView = (TextView) source.b(R.id.tvZeng);
        cuView = (TextView) source.b(R.id.tvCu);
        tjView = (TextView) source.b(R.id.tvTJ);
        bjView = (TextView) source.b(R.id.tvBJ);
        xyView = (TextView) source.b(R.id.tvXY);
        dhView = (TextView) source.b(R.id.tvDH);
        ywycbjeView = (TextView) source.b(R.id.tv_ywycbje);
        statisticsQuantityView = (StatisticsQuantityView) source.b(R.id.statisticsQuantity);
    }

    @Override
    public <T extends View> T b(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag keeps the layout from being added twice if onFinishInflate runs again,
        // as it does after bind() calls it by hand.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_order_search, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
