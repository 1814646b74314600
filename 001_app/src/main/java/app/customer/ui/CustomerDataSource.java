package app.customer.ui;

import app.data.Table;
import app.sales.query.SalesQueries;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

/**
 * 查询数据并发送给订阅者
 */
public class CustomerDataSource implements d_2<Table> {
    public final ProductImageFragment2 owner;

    public CustomerDataSource(ProductImageFragment2 fragment) {
        this.owner = fragment;
    }

    @Override
    public void a(c_2<Table> emitter) {
        // The query runs wherever subscribe places this source. It emits exactly one table and
        // then completes.
        Table data = SalesQueries.findBrandProducts(owner.session.userId, owner.getDataManager().userId);
        b.a<Table> observer = (b.a<Table>) emitter;
        observer.a(data);
        observer.c();
    }

}
