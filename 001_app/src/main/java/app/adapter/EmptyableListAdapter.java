/*
 * Creates holders for a delay-bind recycler list: negative view types get the empty-state layout,
 * and other types get a SalesLineItemView built from listener, item and config. No clickListener
 * is assigned to these holders.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Bill;
import app.data.Row;
import app.ui.list.SalesLineItemView;
import app.util.bind.ValueHelper;

public class EmptyableListAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    public PlanListener listener = null;
    public Bill config = null;
    public Row item;

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType < 0) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            // listener, item and config are read only at creation time, so later changes reach
            // only views created afterwards.
            view = SalesLineItemView.create(parent.getContext(), listener, item, config);
        }
        return new DelayBindViewHolder(view);
    }

    /**
     * Declares no methods and only gives the listener field its type.
     */
    public interface PlanListener {

    }
}
