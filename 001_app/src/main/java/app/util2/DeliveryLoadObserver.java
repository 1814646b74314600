package app.util2;

import g.a.f_2;
import g.a.i.b;

public class DeliveryLoadObserver implements f_2<Object> {

	public final app.util2.DeliveryTask owner;

	public DeliveryLoadObserver(final app.util2.DeliveryTask owner) {
		this.owner = owner;
	}

	@Override
	public void a(final b d) {
	}

	@Override
	public void b(final Object t) {
	}

	@Override
	public void a(final Throwable e) {
		this.owner.listener.onFailed("加载出错，网络状态差，请检查您的网络状况，重新检测！");
	}

	@Override
	public void a() {
		if (this.owner.resultCode == 0) {
			this.owner.listener.onResult(this.owner.result, this.owner.currentOrder);
		} else {
			this.owner.listener.onRetry(this.owner.result, this.owner.currentOrder);
		}
	}
}
