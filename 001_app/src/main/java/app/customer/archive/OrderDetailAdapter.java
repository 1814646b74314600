/*
 * Supplies OrderDetailHolder rows to a delay-binding RecyclerView. Both view-holder factories
 * build the same holder, copy the adapter's customer into it, and wrap it in a
 * DelayBindViewHolder.
 */
package app.customer.archive;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sales.Customer;

import com.ixrilor.android.control.DelayBindRecyclerView;

/**
 * 订单详情列表适配器 - 用于显示客户历史订单详情
 * 
 * 包含详细的订单信息展示功能
 */
public class OrderDetailAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    
    public OrderDetailAdapter() {
        super();
    }
    
    /**
     * This is read only when a holder is created, so it must be set before the list creates rows;
     * a later change does not reach holders that already exist.
     */
    public Customer customer=null;
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
        OrderDetailHolder orderDetailHolder=new OrderDetailHolder(viewgroup.getContext());
        orderDetailHolder.customerInfo=this.customer;
        return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(orderDetailHolder);
    }
    
    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup viewgroup, int i) {
        OrderDetailHolder orderDetailHolder=new OrderDetailHolder(viewgroup.getContext());
        orderDetailHolder.customerInfo=this.customer;
        return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(orderDetailHolder);
    }
}
