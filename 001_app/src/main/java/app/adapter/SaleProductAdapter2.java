/*
 * Recycler adapter for sale item rows: before the base class binds each row, the OrderItemHelper
 * view is configured from the public fields editable, khdaId, saleDataSet and viewMode. Item views
 * of negative type get an empty layout; all others get a row view from SaleItemEditRow.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.sales.Customer;
import app.ui.list.OrderItemHelper;
import app.ui.list.SaleItemEditRow;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.util.UUID;

/**
 * 显示销售活动行。
 */
public class SaleProductAdapter2
        extends DelayBindRecyclerView.RecyclerAdapter {

	//region 字段及属性
	/**
	 * 是否可编辑
	 */
	public boolean editable = false;
	/**
	 * 客户ID（Guid）
	 */
	public UUID khdaId = GuidHelper.emptyGuid();
	public ResultSet saleDataSet;

	// 显示模式
	public int viewMode = 0;
	//endregion

	public SaleProductAdapter2(Context context) {
		super(context);
	}

	@Override
	public void bindItem(DelayBindViewHolder holder, int i)
	{
		// Returning early skips both the view setup and the base bind when there are no data rows.
		if (data == null || data.getRowCount() == 0)
		{
			return;
		}
		OrderItemHelper view = (OrderItemHelper)holder.itemView;
		view.editing = this.editable;
		// The customer is looked up by khdaId on every bind, so a changed khdaId takes effect on
		// the next rebind.
		view.setKhda(Customer.findById(khdaId));
		view.setSaleDataSet(saleDataSet);
		view.mode = viewMode;

		super.bindItem(holder, i);
	}

	@Override
	public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		if (viewType < 0)
		{
			view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
		}else{
			view = SaleItemEditRow.createView(parent.getContext());
		}
		DelayBindViewHolder holder = new DelayBindViewHolder(view);
		// The base adapter's itemClickListener is copied onto each new holder, so it must be set
		// before holders are created.
		holder.clickListener = itemClickListener;
		return holder;
	}
}
