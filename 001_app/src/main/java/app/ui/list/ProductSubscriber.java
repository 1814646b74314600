package app.ui.list;

import app.sales.ReturnPlan;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

/**
 * Loads the ReturnPlan for owner.deliveryId, calls getAgreement, then emits the plan once and
 * completes.
 */
public class ProductSubscriber implements d_2<ReturnPlan> {
    public final SaleRowView owner;

    public ProductSubscriber(SaleRowView owner) {
        this.owner = owner;
    }

    @Override
    public void a(c_2<ReturnPlan> c) {
        ReturnPlan m = ReturnPlan.findById(owner.deliveryId);
        m.getAgreement();
        b.a<ReturnPlan> createEmitter = (b.a) c;
        createEmitter.a(m);
        createEmitter.c();
    }
}
