package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.adapter.DetailAdapter2;
import app.data.Row;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * A detail row for payment-back plans. Its fields, row, position and clickListener come from
 * SalesOrderRow.
 */
public final class PaymentBackDetailView extends SalesOrderRow implements a, b {
    public boolean inflated = false;

    public final c_2 viewInjector = new c_2();

    public PaymentBackDetailView(Context context) {
        super(context);
        // c_2.b is replaced only while c_2.a runs with this view, then set back to its earlier
        // value.
        c_2 boundBus = c_2.b;
        c_2.b = viewInjector;
        c_2.a((b) this);
        c_2.b = boundBus;
    }

    @Override
    public void onFinishInflate() {
        // The guard stops a second inflate and bind when onFinishInflate is called again.
        if(!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_plan_back_detail, this);
            viewInjector.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void a(a finder) {
        this.titleView = finder.b(R.id.itemPbDetail_number);
        this.timeView = finder.b(R.id.itemPbDetail_date);
        this.remarkView = finder.b(R.id.itemPbDetail_bz);
        this.operatorView = finder.b(R.id.itemPbDetail_czr);
        this.horizontalScrollView = finder.b(R.id.itemPbDetail_scrollView);
        // The remark view is the only clickable part of this row. It has no listener if the layout
        // lacks it.
        if (this.remarkView != null) {
            this.remarkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderRow salesOrderRow = PaymentBackDetailView.this;
                    DetailAdapter2.Callback callback = salesOrderRow.clickListener;
                    // Taps do nothing without a callback, or on the row at position 0.
                    if (callback == null) return;
                    if (salesOrderRow.position == 0) return;

                    Row row = salesOrderRow.row;
                    String message;
                    // An empty YHBZ reaches the callback as "无", so the callback never gets an
                    // empty message from here. The field is read by name, so the row's table must
                    // have a YHBZ column.
                    if (row.getString(row.table.getFieldIndex("YHBZ")).isEmpty()) {
                        message = "无";
                    } else {
                        Row row2 = salesOrderRow.row;
                        message = row2.getString(row2.table.getFieldIndex("YHBZ"));
                    }
                    callback.onRemarkClick(message);
                }
            });
        }
    }
}
