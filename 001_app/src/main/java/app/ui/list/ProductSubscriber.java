/*
 * Observable source that loads the ReturnPlan for owner's deliveryId, calls getAgreement on it,
 * then emits that plan once and completes.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.sales.ReturnPlan;


public class ProductSubscriber implements ObservableOnSubscribe<ReturnPlan> {
    public final SaleRowView owner;

    public ProductSubscriber(SaleRowView owner) {
        this.owner = owner;
    }

    @Override
    public void subscribe(ObservableEmitter<ReturnPlan> c) {
        // Runs on whatever scheduler the Observable is subscribed on; an exception here, including
        // one from a null plan, reaches the subscriber as onError.
        ReturnPlan m = ReturnPlan.findById(owner.deliveryId);
        m.getAgreement();
        ObservableEmitter<ReturnPlan> createEmitter = c;
        createEmitter.onNext(m);
        createEmitter.onComplete();
    }
}
