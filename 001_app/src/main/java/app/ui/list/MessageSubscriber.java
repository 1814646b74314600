package app.ui.list;

import g.a.f_2;
import g.a.i.b;

public class MessageSubscriber implements f_2 {
  public final ProductStockItem target;

  public MessageSubscriber(ProductStockItem target) {
    this.target = target;
  }

  @Override public void a(b disposable) {

  }

  @Override public void b(Object o) {
    String[] range = ((String) o).split(" ");
    target.quantityView.showRange(range[0], range[1], range[2]);
  }

  @Override public void a(Throwable error) {

  }

  @Override public void a() {

  }
}
