/*
 * Observer that takes a ReturnPlan from onNext, stores it in the owner row's extras under fhjh and
 * passes it to showAgreement; the other callbacks do nothing.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import app.sales.ReturnPlan;


public class ShipmentSubscriber implements Observer {

  public final SaleRowView owner;

  public ShipmentSubscriber(SaleRowView owner) {
    this.owner = owner;
  }

  @Override public void onSubscribe(Disposable disposable) {

  }

  @Override public void onNext(Object o) {
    ReturnPlan plan = (ReturnPlan) o;
    owner.currentRow.extras.put("fhjh", plan);
    owner.showAgreement(plan);
  }

  @Override public void onError(Throwable error) {

  }

  @Override public void onComplete() {

  }
}
