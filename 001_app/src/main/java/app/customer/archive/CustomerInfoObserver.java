/*
 * Receives the Table emitted by ProductQuerySubscribe on the main thread and turns it into a
 * CustomerPromotionAdapter on the item view's nested list. It passes along the item's customerBean
 * together with the table and its rows. The subscription, error and completion callbacks do
 * nothing.
 */
package app.customer.archive;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * @description 查询结果返回后为列表项设置适配器
 */

public class CustomerInfoObserver implements Observer {
    public final CustomerInfoAdapter2.CustomerInfoItemView itemView;

    public CustomerInfoObserver(CustomerInfoAdapter2.CustomerInfoItemView view) {
        this.itemView = view;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object o) {
        Table table = (Table) o;

        CustomerPromotionAdapter adapter = new CustomerPromotionAdapter();
        adapter.customer = itemView.customerBean;
        adapter.data = table;
        adapter.setItems(table.rows);
        itemView.itemBinding.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onComplete() {

    }
}
