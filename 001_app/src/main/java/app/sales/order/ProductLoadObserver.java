package app.sales.order;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

/**
 * Only a successful value is used; errors and completion are ignored, so a failed load leaves the
 * list unchanged.
 */
public class ProductLoadObserver implements f_2 {
    public final SalesOrderFragment host;

    public ProductLoadObserver(SalesOrderFragment host) {
        this.host = host;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object value) {
        // The source only ever emits a Table.
        Table table = (Table) value;
        SalesOrderFragment.refreshOrders(host, table);
    }

    @Override
    public void a(Throwable e) {
    }

    @Override
    public void a() {
    }
}
