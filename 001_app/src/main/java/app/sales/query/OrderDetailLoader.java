/*
 * Loads one order's detail table from the server when the Observable is subscribed, posting the
 * order id as ddzbid in JSON encrypted with DesUtils to ps_query_dfpdd_by_ddzbid. A code of 0
 * emits the result's first table and completes; any other code signals an error whose message is
 * the failure prefix followed by the server's name text.
 */
package app.sales.query;

import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.UUID;

/**
 * 从服务器获取数据的异步类，传入参数后外层可操作UI等。
 */
public class OrderDetailLoader implements ObservableOnSubscribe<Table> {
    public final UUID orderId;

    public OrderDetailLoader(SaleOrderService saleOrderService, UUID orderId) {

        this.orderId = orderId;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("ddzbid", this.orderId.toString());
        String des = DesUtils.encrypt(o.toString(), DesUtils.KEY);
        ArchiveDownloader dl = new ArchiveDownloader();
        String method = "ps_query_dfpdd_by_ddzbid";
        Settings2 rs = dl.postRequest(method, des);
        if (rs.code == 0) {
            // Tables after index 0 are ignored.
            Table table = rs.source.getTable(0);
            emitter.onNext(table);
            emitter.onComplete();
        }
        else {
            emitter.onError(new Throwable(ValueHelper.newBuilder("获取单据失败：").append(rs.name).toString()));
        }
    }
}
