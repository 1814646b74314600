/*
 * Picks one of three row views for a delayed-binding RecyclerView. It uses an empty layout when
 * there is no data, a shipment plan view at position 0, and delivery item editors at every later
 * position.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Bill;
import app.ui.list.DeliveryItemEditor;
import app.ui.list.ShipmentPlanView;
import app.util.bind.ValueHelper;

public class StatefulListAdapter extends DelayBindRecyclerView.RecyclerAdapter {

    public interface StateListener {
    }

    public Bill dataSource = null;
    public StateListener emptyCallback = null;

    @Override
    public int getItemViewType(int position) {
        // Example: with 4 rows, position 0 gets 1002 and positions 1 to 3 get 1003. With null data
        // or no rows, every position gets 1001.
        if (this.data != null && this.data.rows.size() >= 1) {
            if (position == 0) {
                return 1002;
            } else {
                return 1003;
            }
        } else {
            return 1001;
        }
    }

    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1001:
                view = ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
                break;
            case 1002:
                // dataSource and emptyCallback are captured when the view is created, so they must
                // be set before any views exist.
                view = ShipmentPlanView.create(parent.getContext(), this.dataSource, this.emptyCallback);
                break;
            // Both 1003 and any other type come here.
            default: {
                view = DeliveryItemEditor.create(parent.getContext(), this.dataSource, this.emptyCallback);
                break;
            }
        }
        return new DelayBindViewHolder(view);
    }
}
