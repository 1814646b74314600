package app.sales.query;

import app.data.Table;
import app.main.BaseActivity;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

public class OrderLoadCallback implements f_2 {
    public final SaleOrderService.Marker2 listener;

    public OrderLoadCallback(SaleOrderService saleOrderService, SaleOrderService.Marker2 listener) {

        this.listener = listener;
    }

    @Override
    public void a(b d2) {
        UiHelper.showLoading((BaseActivity) UiHelper.currentActivity,
                "正在加载", "正在加载订单信息......请稍等！");
    }

    @Override
    public void b(Object o) {
        Table table = (Table) o;
        if (this.listener != null) {
            this.listener.mark(table);
        }
    }

    @Override
    public void a(Throwable e) {
        UiHelper.dismissProgress();
        UiHelper.showToast(e.getMessage());
    }

    @Override
    public void a() {
        UiHelper.dismissProgress();
    }
}
