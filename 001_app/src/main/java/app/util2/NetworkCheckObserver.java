package app.util2;

import g.a.f_2;
import g.a.i.b;

public class NetworkCheckObserver implements f_2 {

    public final DeliveryTask owner;

    public NetworkCheckObserver(DeliveryTask deliveryTask) {
        owner = deliveryTask;
    }

    @Override
    public void a(b disposable) {
        owner.callback.onComplete();
    }

    @Override
    public void a() {
        owner.callback.onSuccess(owner.orderList);
    }

    @Override
    public void a(Throwable e) {
        owner.callback.onMessage("加载出错，网络状态差，请检查您的网络状况，重新检测！");
    }

    @Override
    public void b(Object arg) {
        String message = (String) arg;
        owner.callback.onWarning(message);
    }
}
