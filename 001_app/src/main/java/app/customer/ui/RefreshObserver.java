package app.customer.ui;

import g.a.f_2;
import g.a.i.b;

public class RefreshObserver implements f_2 {
    public final HomeGridFragment owner;

    public RefreshObserver(HomeGridFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object o) {
        // The emitted value is cast to Long but not used. Each emission just reloads the
        // statistics.
        Long result = (Long) o;
        owner.loadStatistics();
    }

    @Override
    public void a(Throwable t) {
    }

    @Override
    public void a() {
    }

}
