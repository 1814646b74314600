package app.ui.list;

import app.sales.ReturnPlan;

import g.a.f_2;
import g.a.i.b;

public class CachedResultObserver implements f_2 {
    public final SaleItemView5 owner;

    /**
     * The plan is cached in the row's "fhjh" extra before showing it, so later binds of the same
     * row can reuse it; completion, subscription and error are ignored.
     */
    @Override
    public void b(Object value) {
        ReturnPlan result = (ReturnPlan) value;

        owner.rowData.extras.put("fhjh" ,result);
        owner.showAgreement(result);
    }

    public CachedResultObserver(SaleItemView5 owner) {
        this.owner = owner;
    }

    @Override
    public void a() {

    }

    @Override
    public void a(b disposable) {

    }

    @Override
    public void a(Throwable error) {

    }
}
