package app.ui.list;

import app.sales.ReturnPlan;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

/**
 * Source that looks up the return plan for the owner's shipment, touches its agreement, then emits
 * it once and completes.
 */
public class ProductObserver implements d_2<ReturnPlan> {
    public final SaleItemView5 owner;

    @Override
    public void a(c_2<ReturnPlan> emitter) {
        // findById is dereferenced right away; no null check is made.
        ReturnPlan plan = ReturnPlan.findById(owner.shipmentId);
        plan.getAgreement();
        ((b.a<ReturnPlan>) emitter).a(plan);
        ((b.a) emitter).c();
    }

    public ProductObserver(SaleItemView5 presenter) {
        owner = presenter;
    }
}
