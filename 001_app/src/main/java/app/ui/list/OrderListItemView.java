package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class OrderListItemView extends OrderSummaryView implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public OrderListItemView(Context context) {
        super(context);
        // register this view as listener while its own notifier is the current one
        c_2 temp = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = temp;
    }

    /**
     * Looks up every child view once after inflation; each id must be present in
     * list_item_yps_order or the field stays null.
     */
    @Override
    public void a(a finder) {
        this.quantityView = (StatisticsQuantityView) finder.b(R.id.statisticsQuantity);
        this.orderNoText = (TextView) finder.b(R.id.tv_ddbh);
        this.customerText = (TextView) finder.b(R.id.tv_khmc);
        this.amountText = (TextView) finder.b(R.id.tv_je);
        this.timeText = (TextView) finder.b(R.id.tv_sj);
        this.typeText = (TextView) finder.b(R.id.tv_ddlx);
        this.remarkText = (TextView) finder.b(R.id.tv_bz);
        this.weightText = (TextView) finder.b(R.id.tv_dw);
        this.volumeText = (TextView) finder.b(R.id.tv_tj);
        this.salesmanText = (TextView) finder.b(R.id.tv_ywy);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflates and binds only on the first call, since callers may invoke this directly before
        // the framework does.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_yps_order, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
