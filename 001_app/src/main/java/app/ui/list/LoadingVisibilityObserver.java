/*
 * Shows the owner's cxLabel when the stream emits true. False leaves the label unchanged, and
 * errors and completion are ignored.
 */
package app.ui.list;

import android.view.View;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LoadingVisibilityObserver implements Observer {
  public final SaleRowEditor2 owner;

  public LoadingVisibilityObserver(SaleRowEditor2 owner) {
    this.owner = owner;
  }

  @Override
  public void onSubscribe(Disposable d) {

  }

  @Override
  public void onError(Throwable e) {

  }

  @Override
  public void onComplete() {

  }

  @Override
  public void onNext(Object o) {
    // Each emitted item must be a Boolean; anything else fails the cast.
    if (((Boolean) o).booleanValue()) {
      owner.cxLabel.setVisibility(View.VISIBLE);
    }
  }
}
