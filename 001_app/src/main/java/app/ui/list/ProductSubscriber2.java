/*
 * Emits, on subscription, the ReturnPlan found by the owner's saleId after calling its
 * getAgreement, then completes; the lookup runs on whichever scheduler the Observable is
 * subscribed on.
 */
package app.ui.list;

import app.sales.ReturnPlan;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class ProductSubscriber2 implements ObservableOnSubscribe<ReturnPlan> {
    public final SaleItemEditView owner;

    public ProductSubscriber2(SaleItemEditView owner) {
        this.owner = owner;
    }

    @Override
    public void subscribe(ObservableEmitter<ReturnPlan> sub) {
        ReturnPlan plan = ReturnPlan.findById(this.owner.saleId);
        plan.getAgreement();
        sub.onNext(plan);
        sub.onComplete();
    }
}
