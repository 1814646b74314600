package app.ui.list;

import app.sales.ReturnPlan;

import g.a.f_2;
import g.a.i.b;

public class ShipmentSubscriber implements f_2 {

  public final SaleRowView owner;

  public ShipmentSubscriber(SaleRowView owner) {
    this.owner = owner;
  }

  @Override public void a(b disposable) {

  }

  @Override public void b(Object o) {
    ReturnPlan plan = (ReturnPlan) o;
    owner.currentRow.extras.put("fhjh", plan);
    owner.showAgreement(plan);
  }

  @Override public void a(Throwable error) {

  }

  @Override public void a() {

  }
}
