/*
 * Receives a ReturnPlan for a SaleItemView5 row, stores it in the row's extras under "fhjh" and
 * has the view show it. Completion, subscription and errors are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.sales.ReturnPlan;


public class CachedResultObserver implements Observer {
    public final SaleItemView5 owner;

    @Override
    public void onNext(Object value) {
        ReturnPlan result = (ReturnPlan) value;

        // Stored before showing, so the row carries the plan for later binds.
        owner.rowData.extras.put("fhjh" ,result);
        owner.showAgreement(result);
    }

    public CachedResultObserver(SaleItemView5 owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onError(Throwable error) {

    }
}
