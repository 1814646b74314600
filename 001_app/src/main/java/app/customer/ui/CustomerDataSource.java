/*
 * RxJava source that looks up the brand products for the owning ProductImageFragment2's product
 * and data manager, emits that single table and completes.
 */
package app.customer.ui;

import app.data.Table;
import app.sales.query.SalesQueries;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;


/**
 * 查询数据并发送给订阅者
 */
public class CustomerDataSource implements ObservableOnSubscribe<Table> {
    public final ProductImageFragment2 owner;

    public CustomerDataSource(ProductImageFragment2 fragment) {
        this.owner = fragment;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        // Runs on whichever scheduler the subscriber chose; an exception thrown here reaches
        // onError through Observable.create.
        Table data = SalesQueries.findBrandProducts(owner.product.productId, owner.getDataManager().id);
        ObservableEmitter<Table> observer = emitter;
        observer.onNext(data);
        observer.onComplete();
    }

}
