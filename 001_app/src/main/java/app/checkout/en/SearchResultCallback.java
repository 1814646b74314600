package app.checkout.en;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

public class SearchResultCallback implements f_2 {
    public final SalesCartFragment owner;

    public SearchResultCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void a() {
    }

    @Override
    public void b(Object o) {
        Table dtResult = (Table) o;
        // Start, completion and errors are ignored; only the delivered table is applied.
        SalesCartFragment.applyRowsTo(owner, dtResult);
    }

    @Override
    public void a(Throwable e) {
    }
}
