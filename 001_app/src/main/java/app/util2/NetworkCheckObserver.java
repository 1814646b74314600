package app.util2;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Maps startDelivery stream events to StatusCallback. onSubscribe calls onComplete as soon as the
 * run starts, each message goes to onWarning, completion calls onSuccess with orderList, and any
 * error sends a fixed network message.
 */
public class NetworkCheckObserver implements Observer<Object> {

    public final DeliveryTask owner;

    public NetworkCheckObserver(DeliveryTask deliveryTask) {
        owner = deliveryTask;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        owner.callback.onComplete();
    }

    @Override
    public void onComplete() {
        owner.callback.onSuccess(owner.orderList);
    }

    @Override
    public void onError(Throwable e) {
        owner.callback.onMessage("加载出错，网络状态差，请检查您的网络状况，重新检测！");
    }

    @Override
    public void onNext(Object arg) {
        String message = (String) arg;
        owner.callback.onWarning(message);
    }
}
