package app.cargo.ui;

import g.a.f_2;
import g.a.i.b;

public class ResultObserver implements f_2 {

    public final BaseWarehouseFragment fragment;

    public ResultObserver(BaseWarehouseFragment baseWarehouseFragment) {
        fragment = baseWarehouseFragment;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(b disposable) {
    }

    @Override
    public void a(Throwable e) {
        fragment.resultListener.onResult(true);
    }

    @Override
    public void b(Object result) {
        Boolean hasProducts = (Boolean) result;
        BaseWarehouseFragment.OnResultListener resultListener = fragment.resultListener;
        if (resultListener != null) {
            resultListener.onResult(hasProducts);
        }
    }
}
