/*
 * Observable source that loads the ReturnPlan for the owning SaleItemView5's shipmentId and calls
 * getAgreement on it. It then emits that one plan and completes, running on whichever scheduler it
 * is subscribed on.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.sales.ReturnPlan;


public class ProductObserver implements ObservableOnSubscribe<ReturnPlan> {
    public final SaleItemView5 owner;

    @Override
    public void subscribe(ObservableEmitter<ReturnPlan> emitter) {
        ReturnPlan plan = ReturnPlan.findById(owner.shipmentId);
        plan.getAgreement();
        emitter.onNext(plan);
        emitter.onComplete();
    }

    public ProductObserver(SaleItemView5 presenter) {
        owner = presenter;
    }
}
