/*
 * Creates row views for a delayed-binding RecyclerView. Non-negative view types build an
 * inspection item view that shares this adapter's result set, credit-check cache and Customer
 * instance. Negative types inflate an empty-state layout.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Table;
import app.sales.CreditCheck;
import app.sales.Customer;
import app.ui.list.InspectionItemView2;

public class DetailListAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    public ResultSet headerAdapter;

    public Customer sortHelper;
    public androidx.collection.ArrayMap<Integer, CreditCheck> cache;

    public DetailListAdapter() {
        this.sortHelper = new Customer();
        this.cache = new androidx.collection.ArrayMap<>();
    }

    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        if (viewType >= 0) {
            // The three shared objects are passed in when the view is created, so headerAdapter
            // must be assigned before the first view is created.
            view = InspectionItemView2.create(context, this.headerAdapter, this.cache, this.sortHelper);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_empty_layout, (ViewGroup)null, false);
        }
        return new DelayBindViewHolder(view);
    }

    @Override
    public void setData(Table table) {
        this.data = table;
        this.setItems(table.rows);
        // Cached credit checks belong to the previous table, so the cache is emptied whenever new
        // data is set.
        this.cache.clear();
    }
}
