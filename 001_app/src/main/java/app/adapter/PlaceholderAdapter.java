/*
 * Creates row views for a delayed-binding RecyclerView. Negative view types get an empty-state
 * layout, and the rest get an order item view wired to itemListener and dataSource.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Bill;
import app.ui.list.OrderItemView2;
import app.util.bind.ValueHelper;

public class PlaceholderAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    public StringSelectListener itemListener = null;
    public Bill dataSource = null;

    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType < 0) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            // The listener and bill are passed in when the view is created, so they must be
            // assigned before the first view is made.
            view = OrderItemView2.create(parent.getContext(), itemListener, dataSource);
        }
        DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder hd = new DelayBindViewHolder(view);
        // Every holder gets the item click listener inherited from the base adapter.
        hd.clickListener = itemClickListener;
        return hd;
    }

    public interface StringSelectListener {
        void onSelect(String value);
    }
}
