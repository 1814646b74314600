package app.refund2;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

/**
 * 加载结果观察者
 */
public class LoadResultObserver implements f_2 {

    public final SalesOrderFragment owner;

    public LoadResultObserver(SalesOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void b(Object t) {
        Table table = (Table) t;
        // Replaces the fragment's list with the lookup result.
        owner.loadCartTable(table);
    }

    @Override
    public void a(Throwable e) {
    }

    @Override
    public void a() {
    }

    @Override
    public void a(b d) {

    }
}
