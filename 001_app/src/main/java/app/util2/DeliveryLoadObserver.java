/*
 * Reports a single-order submission to the owning DeliveryTask's ProcessListener. An error sends a
 * fixed network-failure message to onFailed. Completion calls onResult when the owner's resultCode
 * is 0 and onRetry otherwise, passing the owner's result and currentOrder in both cases.
 */
package app.util2;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DeliveryLoadObserver implements Observer<Object> {

	public final app.util2.DeliveryTask owner;

	public DeliveryLoadObserver(final app.util2.DeliveryTask owner) {
		this.owner = owner;
	}

	@Override
	public void onSubscribe(final Disposable d) {
	}

	@Override
	public void onNext(final Object t) {
	}

	@Override
	public void onError(final Throwable e) {
		this.owner.listener.onFailed("加载出错，网络状态差，请检查您的网络状况，重新检测！");
	}

	@Override
	public void onComplete() {
		if (this.owner.resultCode == 0) {
			this.owner.listener.onResult(this.owner.result, this.owner.currentOrder);
		} else {
			this.owner.listener.onRetry(this.owner.result, this.owner.currentOrder);
		}
	}
}
