package app.refund;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

public class ProductLoadObserver implements f_2 {
    public final ReturnOrderFragment presenter;


    public ProductLoadObserver(ReturnOrderFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object value) {
        // The value must be a Table. Errors are ignored, so a failed search leaves the display
        // unchanged.
        presenter.showCategory((Table) value);
    }

    @Override
    public void a(Throwable e) {
    }

    @Override
    public void a() {
    }
}
