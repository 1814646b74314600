package app.checkout.on;

import app.sales.common.data.DataTable;

import g.a.f_2;
import g.a.i.b;

/**
 * Shows search results on arrival. Errors and completion are ignored, so a failed search leaves
 * the old list.
 */
public class OrderResultObserver implements f_2 {

    public final SalesFragment owner;

    @Override
    public void a(b disposable) {

    }

    @Override
    public void b(Object value) {
        DataTable table = (DataTable) value;
        owner.showScanResults(table);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }

    public OrderResultObserver(SalesFragment owner) {
        this.owner = owner;
    }
}
