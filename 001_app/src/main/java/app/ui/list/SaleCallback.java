/*
 * Receives return plans from an Observable. For each plan it stores the plan in the host row's
 * extras under "fhjh" and then asks the host to show its remainder; subscription, errors and
 * completion are ignored.
 */
package app.ui.list;

import app.sales.ReturnPlan;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SaleCallback implements Observer<ReturnPlan> {
    public final SaleRowEditor3 host;

    public SaleCallback(SaleRowEditor3 owner) {
        host = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(ReturnPlan returnPlan) {
        host.dataRow.extras.put("fhjh", returnPlan);
        host.showRemainder(returnPlan);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
