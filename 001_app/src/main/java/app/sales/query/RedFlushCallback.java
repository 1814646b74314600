package app.sales.query;

import app.main.BaseActivity;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

public class RedFlushCallback implements f_2 {

    public final SaleOrderService.ResultCallback callback;
    public RedFlushCallback(SaleOrderService saleOrderService, SaleOrderService.ResultCallback callback) {

        this.callback = callback;
    }

    @Override
    public void a(b d2) {
        UiHelper.showLoading((BaseActivity) UiHelper.currentActivity,
                "正常红冲", "正在红冲请稍候......");
    }

    @Override
    public void b(Object o) {
        Integer v = (Integer) o;
    }

    @Override
    public void a(Throwable e) {
        UiHelper.dismissProgress();
        if (this.callback != null) {
            this.callback.onResult(false, new Exception(e.getMessage()));
        }
    }

    @Override
    public void a() {
        UiHelper.dismissProgress();
        if (this.callback != null) {
            this.callback.onResult(true, new Exception(""));
        }
    }
}
