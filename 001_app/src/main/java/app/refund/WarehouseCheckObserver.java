package app.refund;

import g.a.f_2;
import g.a.i.b;

public class WarehouseCheckObserver implements f_2 {
    public final OrderEditFragment owner;

    public WarehouseCheckObserver(OrderEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object value) {
        // The emitted value is cast straight to Boolean, so the source must emit a Boolean; any
        // other type throws ClassCastException here.
        owner.resultListener.onResult((Boolean) value);
    }

    @Override
    public void a(Throwable e) {
        // An error is reported as a true result, so a failed check lets the caller continue
        // instead of blocking it.
        owner.resultListener.onResult(true);
    }

    @Override
    public void a() {
    }
}
