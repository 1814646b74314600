/*
 * Shows sale groups as a list of row views, each with a header and its own nested product list.
 * CustomerSaleAdapter passes the same cart result set, customer, listeners and read-only flag to
 * every row view it creates. When a row is bound, it reads its sale id and type from the bound
 * Row, gets that type's table from the shared result set, and fills the header and the nested
 * adapter from it. While attached to a window, each row listens on the default EventBus and
 * refreshes its header when product rows change.
 */
package app.customer.salecount;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.SaleProductAdapter3;
import app.config.SwipeCallback;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.ui.list.SaleDetailView.ScanReadListener;
import app.ui.binding.GroupHeadBinding;
import app.util2.FlyAnimator.ArrivalListener;

import com.ixrilor.android.control.DelayBindRecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.math.BigDecimal;

import org.greenrobot.eventbus.Subscribe;

public class CustomerSaleAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    public ResultSet cart = null;
    public ArrivalListener arrivalListener = null;
    public ScanReadListener inputListener = null;
    public Customer customer = null;
    public boolean singleUnitOnly = false;

    @NonNull
    @Override
    public DelayBindViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The public fields are copied only here, when a view is created. Views created earlier
        // keep the old values if a field is reassigned later, and every view shares the same cart
        // object.
        SaleCountRowView view = new SaleCountRowView(parent.getContext());
        view.queryHelper = cart;
        view.adapter.dataSet = cart;
        view.adapter.customer = customer;
        view.adapter.readOnly = singleUnitOnly;
        view.adapter.newShopListener = arrivalListener;
        view.adapter.scanReadListener = inputListener;

        return new DelayBindViewHolder(view);
    }

    public static class SaleCountRowView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
        public GroupHeadBinding binding = null;
        public SaleProductAdapter3 adapter = null;

        public Row rowData = null;
        public Table summary = null;
        public int saleType;
        public ResultSet queryHelper = null;

        /**
         * Builds the header from GroupHeadBinding, attached to this view, and gives its inner
         * RecyclerView a vertical list backed by a new SaleProductAdapter3 in editing mode.
         */
        public SaleCountRowView(@NonNull Context context) {
            super(context);
            this.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            this.binding = GroupHeadBinding.inflate(LayoutInflater.from(context), this, true);
            this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            this.adapter = new SaleProductAdapter3();
            this.adapter.editing = true;
            this.adapter.context = getContext();
            this.binding.recyclerView.setAdapter(this.adapter);
            SwipeCallback swipeCallback = new SwipeCallback(this.adapter);
            // The ItemTouchHelper is attached with swiping turned off in its callback.
            swipeCallback.swipeEnabled = false;
            new ItemTouchHelper(swipeCallback).attachToRecyclerView(this.binding.recyclerView);
        }

        @Override
        public void load() {
            // Reads the "ckid" and "djlx" columns by name from the bound row's table, so rowData
            // must be set first, as bindItem does.
            this.adapter.saleId = this.rowData.getUuid(this.rowData.table.getFieldIndex("ckid"));
            this.saleType = this.rowData.getInt(this.rowData.table.getFieldIndex("djlx"));
            // A failure in setPageType is only printed, and loading continues.
            try {
                this.adapter.setPageType(this.saleType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // summary must be assigned before showAmount and updateTitle because both read it. The
            // nested adapter gets the same table.
            this.summary = this.queryHelper.getTable(this.saleType);
            this.showAmount(this.saleType);
            this.updateTitle();
            this.adapter.setData(this.summary);
        }

        public final void updateTitle() {
            // For a type name "X" and a summary of 3 rows, the title reads "X (3)".
            this.binding.titleText.setText(String.format("%s (%d)",
                    this.rowData.getString(this.rowData.table.getFieldIndex("typeName")),
                    this.summary.getRowCount()));
        }

        /**
         * Types 0 and 1 show the BigDecimal from sumField rounded half-up to two places, type 4
         * shows it negated, and any other type shows "--". If sumField returns 3.005, type 0 shows
         * "3.01" and type 4 shows "-3.01".
         */
        public final void showAmount(int saleType) {
            switch (saleType) {
                case 1:
                case 0:
                    this.summary.getFieldIndex("amount");
                    BigDecimal field2 = this.summary.sumField("amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP);
                    this.binding.countText.setText(field2.toPlainString());
                    break;
                case 4:
                    this.summary.getFieldIndex("amount");
                    BigDecimal field3 = this.summary.sumField("amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP).negate();
                    this.binding.countText.setText(field3.toPlainString());
                    break;
                default:
                    this.binding.countText.setText("--");
                    break;
            }
        }

        @Override
        public void bindItem(int position, Row row, boolean whatever) {
            this.rowData = row;
            this.load();
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The isRegistered check stops a repeated attach from registering twice, which
            // EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }

        @Subscribe
        public void reciveAction(String action) {
            if (action.equals("com.ixrilor.action.ptcp_update")) {
                this.showAmount(this.saleType);
            }
            if (action.equals("com.ixrilor.action.ptcp_delete") || action.equals("com.ixrilor.action.ptcp_insert")) {
                this.showAmount(this.saleType);
                this.updateTitle();
            }
        }
    }
}
