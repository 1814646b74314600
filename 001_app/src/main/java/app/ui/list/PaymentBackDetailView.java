/*
 * Sales-order detail row bound to list_item_plan_back_detail. After onFinishInflate inflates the
 * layout once, the view's notifier calls onViewChanged. That method fills the title, time, remark,
 * operator and scroll fields and wires up the remark view. Tapping the remark reads the row's YHBZ
 * field and passes it, or a placeholder when it is empty, to the clickListener inherited from
 * SalesOrderRow.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.adapter.DetailAdapter2;
import app.data.Row;


public final class PaymentBackDetailView extends SalesOrderRow implements HasViews, OnViewChangedListener {
    public boolean inflated = false;

    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public PaymentBackDetailView(Context context) {
        super(context);
        // the current notifier is replaced only while registerOnViewChangedListener runs with this view, then set back to its earlier
        // value.
        OnViewChangedNotifier boundBus = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(boundBus);
    }

    @Override
    public void onFinishInflate() {
        // Limits inflation and binding to the first call, because the layout is added into this
        // view rather than replacing it.
        if(!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_plan_back_detail, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.titleView = finder.internalFindViewById(R.id.itemPbDetail_number);
        this.timeView = finder.internalFindViewById(R.id.itemPbDetail_date);
        this.remarkView = finder.internalFindViewById(R.id.itemPbDetail_bz);
        this.operatorView = finder.internalFindViewById(R.id.itemPbDetail_czr);
        this.horizontalScrollView = finder.internalFindViewById(R.id.itemPbDetail_scrollView);
        if (this.remarkView != null) {
            this.remarkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderRow salesOrderRow = PaymentBackDetailView.this;
                    DetailAdapter2.ItemClickListener callback = salesOrderRow.clickListener;
                    // Nothing happens while no listener is set or while the row is at position 0.
                    if (callback == null) return;
                    if (salesOrderRow.position == 0) return;

                    Row row = salesOrderRow.row;
                    String message;
                    // The field index is looked up by name on every click. An empty remark is
                    // swapped for the placeholder string, so the callback never receives an empty
                    // message.
                    if (row.getString(row.table.getFieldIndex("YHBZ")).isEmpty()) {
                        message = "无";
                    } else {
                        Row row2 = salesOrderRow.row;
                        message = row2.getString(row2.table.getFieldIndex("YHBZ"));
                    }
                    // onRemarkClick gets only the message text, not the row or its position.
                    callback.onRemarkClick(message);
                }
            });
        }
    }
}
