/*
 * Observer that expects each item to be a string of at least three space-separated parts and
 * passes the first three to the target's quantityView.showRange; other callbacks do nothing.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class MessageSubscriber implements Observer {
  public final ProductStockItem target;

  public MessageSubscriber(ProductStockItem target) {
    this.target = target;
  }

  @Override public void onSubscribe(Disposable disposable) {

  }

  @Override public void onNext(Object o) {
    String[] range = ((String) o).split(" ");
    target.quantityView.showRange(range[0], range[1], range[2]);
  }

  @Override public void onError(Throwable error) {

  }

  @Override public void onComplete() {

  }
}
