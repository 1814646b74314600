package app.sales.query;

import app.net.Settings2;
import app.util2.DesUtils;

import g.a.c_2;
import g.a.d_2;

import java.util.UUID;

public class RollbackOrderTask implements d_2<Integer> {
    public final SaleOrderService owner;
    public final UUID orderId;

    public RollbackOrderTask(SaleOrderService owner, UUID orderId) {

        this.owner = owner;
        this.orderId = orderId;
    }

    @Override
    public void a(c_2<Integer> emitter) {
        f.g.b.t jo = new f.g.b.t();
        jo.a("printId", jo.a((Object) orderId.toString()));
        String des = DesUtils.encrypt(jo.toString(), "YOUR_KEY");
        ArchiveDownloader dl = new ArchiveDownloader();
        String method = "rollback_sale_order";
        Settings2 rs = dl.postRequest(method, des);
        if (rs.code == 0) {
            this.owner.saveOrderRollback(rs.source);
            emitter.c();
        }
        else {
            emitter.a(new Throwable(rs.name));
        }
    }
}
