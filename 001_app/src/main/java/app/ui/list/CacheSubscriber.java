package app.ui.list;

import app.sales.ReturnPlan;

import g.a.f_2;
import g.a.i.b;

/**
 * Receives a ReturnPlan, caches it on the owner's current row, then shows it; the other callbacks
 * do nothing.
 */
public class CacheSubscriber implements f_2 {
    public final SaleItemEditView owner;

    @Override
    public void a(b a) {

    }

    @Override
    public void b(Object o) {
        ReturnPlan plan = (ReturnPlan) o;
        // Caching under "fhjh" comes first, so code reached from showProtocol can read the plan
        // from the row.
        owner.currentRow6.cache.put("fhjh", plan);
        owner.showProtocol(plan);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }

    public CacheSubscriber(SaleItemEditView owner) {
        this.owner = owner;
    }
}
