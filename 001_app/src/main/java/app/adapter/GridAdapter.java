/*
 * Binds sale product items in a DelayBindRecyclerView. A negative view type inflates an empty
 * placeholder layout, and any other type creates a SaleProductItem. setData stores the table and
 * passes its rows to setItems.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.ui.list.OrderItemHelper;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.util.UUID;

/**
 * Each bind copies the current showAll, customer, sessionId, sortMode and cartItems into the
 * item view. Changes to these fields show up only on the next bind.
 */
public class GridAdapter extends DelayBindRecyclerView.RecyclerAdapter
{
	public GridAdapter(Context context) {
	  super(context);
	}
	public int sortMode = 1;
	public UUID sessionId = GuidHelper.emptyGuid();
	public boolean showAll = false;
	public UUID khdaKey = GuidHelper.emptyGuid();
	public androidx.collection.ArrayMap<String, Row> cartItems = new androidx.collection.ArrayMap<String, Row>();	

	@Override
	public void bindItem(DelayBindViewHolder viewHolder, int position) {
		// When the table is null or empty, nothing is copied and the base bind is skipped, so the
		// item view keeps its earlier state.
		if (data == null || data.getRowCount() == 0)
			return;
		// This cast requires the holder's view to be an OrderItemHelper.
		OrderItemHelper item = (OrderItemHelper)viewHolder.itemView;
		item.editing = showAll;
		// The customer is looked up again from khdaKey on each bind.
		item.setKhda(Customer.findById(khdaKey));
		item.tempId = sessionId;
		item.mode = sortMode;
		item.setMap(cartItems);
		// The base bind runs last, so it works with the values copied above.
		super.bindItem(viewHolder, position);
	}

	@Override
	public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = viewType < 0 ? ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false) : app.ui.list.SaleProductItem.create(parent.getContext());
		DelayBindViewHolder viewHolder = new DelayBindViewHolder(view);
		// Each holder receives itemClickListener when it is created. A listener assigned later
		// reaches only holders created after that.
		viewHolder.clickListener = itemClickListener;
		return viewHolder;
	}

	@Override
	public void setData(Table data) {
		// data must not be null, because its rows are read directly.
		this.data = data;
		setItems(data.rows);
	}
}
