/*
 * Creates holders for a delay-bind recycler list: negative view types get the empty-state layout,
 * and other types get a ProductQuantityView. Those views are built from itemMarker, roomInfo and
 * viewMode as they stand when each view is created.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Bill;
import app.ui.list.ProductQuantityView;
import app.util.bind.ValueHelper;

public class ItemCallbacks extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Defaults to 0 and is handed to each new ProductQuantityView.
     */
    public int viewMode = 0;

    public PlanListener itemMarker = null;

    public Bill roomInfo;

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType < 0) {
            view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
        } else {
            view = ProductQuantityView.create(parent.getContext(), itemMarker, roomInfo, viewMode);
        }
        return new DelayBindViewHolder(view);
    }

    /**
     * Declares no methods and only gives itemMarker its type.
     */
    public interface PlanListener {

    }
}
