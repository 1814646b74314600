/*
 * Takes the result of an RxJava load and shows it under one customer item. onNext wraps the
 * emitted Table in an OrderDetailAdapter, gives the adapter the parent item's customer, and sets
 * it on the parent's RecyclerView. The completion, subscription and error callbacks are empty, so
 * when a load ends in an error the parent's list is left as it was.
 */
package app.customer.archive;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 订单详情加载回调
 * 
 * 【作用】
 * - 接收历史订单数据的加载结果
 * - 创建OrderDetailAdapter并填充数据
 * - 将订单详情显示到CustomerInfoItem的RecyclerView中
 */
public class DetailLoadCallback implements Observer {
    
    public DetailLoadCallback(CustomerInfoAdapter.CustomerInfoItemView parent) {
	super();
	this.parent = parent;
    }
    
    public final CustomerInfoAdapter.CustomerInfoItemView parent;
    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }
    
    /**
     * 处理数据加载结果
     * 
     * 【作用】
     * - 接收加载完成的订单详情数据
     * - 创建OrderDetailAdapter实例
     * - 设置数据源和客户信息
     * - 将adapter设置到父级的RecyclerView中
     * 
     * 【数据流向】
     * 1. 接收Table数据（包含订单详情列表）
     * 2. 创建OrderDetailAdapter并设置数据
     * 3. 获取CustomerInfoItemView的RecyclerView
     * 4. 将adapter设置到RecyclerView中显示
     * 
     * @param obj 加载的数据对象
     */
    @Override
    public void onNext(Object obj) {
	// The cast assumes every emitted value is a Table; any other type throws ClassCastException
	// here.
	Table dt = (app.data.Table) obj;
	OrderDetailAdapter adapter = new OrderDetailAdapter();
	adapter.data = dt;
	adapter.setItems(dt.rows);
	// 父级：CustomerInfoAdapter.CustomerInfoItemView
	adapter.customer = parent.customer;
	// This runs after customer is assigned because the adapter copies customer into each holder
	// only when it creates that holder.
	parent.binding.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onError(Throwable error) {
    }
    
}
