/*
 * RxJava observer that takes each ReturnPlan emitted and stores it in the owner's current row
 * extras under "fhjh", then hands it to showProtocol.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.sales.ReturnPlan;


public class CacheSubscriber implements Observer {
    public final SaleItemEditView owner;

    @Override
    public void onSubscribe(Disposable a) {

    }

    @Override
    public void onNext(Object o) {
        // Any emitted value that is not a ReturnPlan throws ClassCastException here.
        ReturnPlan plan = (ReturnPlan) o;
        owner.currentRow6.extras.put("fhjh", plan);
        owner.showProtocol(plan);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    public CacheSubscriber(SaleItemEditView owner) {
        this.owner = owner;
    }
}
