package app.order.calculate;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

/**
 * Shows the table received from a search; errors and completion are ignored, so a failed search
 * leaves the list unchanged.
 */
public class ResultObserver implements f_2 {
    public final ProductSelectionFragment owner;
    public ResultObserver(ProductSelectionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void b(Object value) {
        Table dt = (Table) value;
        owner.showProductTable(dt);
    }

    @Override
    public void a(b d) {

    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }
}
