package app.sales.query;

import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import g.a.c_2;
import g.a.d_2;

import java.util.UUID;

/**
 * 从服务器获取数据的异步类，传入参数后外层可操作UI等。
 */
public class OrderDetailLoader implements d_2<Table> {
    public final UUID orderId;

    public OrderDetailLoader(SaleOrderService saleOrderService, UUID orderId) {

        this.orderId = orderId;
    }

    @Override
    public void a(c_2<Table> emitter) {
        f.g.b.t o = new f.g.b.t();
        o.a("ddzbid", o.a((Object) this.orderId.toString()));
        String des = DesUtils.encrypt(o.toString(), "YOUR_KEY");
        ArchiveDownloader dl = new ArchiveDownloader();
        String method = "ps_query_dfpdd_by_ddzbid";
        String param = des;
        Settings2 rs = dl.postRequest(method, param);
        if (rs.code == 0) {
            Table table = rs.source.getTable(0);
            emitter.a(table);
            emitter.c();
        }
        else {
            emitter.a(new Throwable(ValueHelper.newBuilder("获取单据失败：").append(rs.name).toString()));
        }
    }
}
