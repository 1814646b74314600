/*
 * Asks the server to roll back a sales order when subscribed, sending the order id as printId in
 * JSON encrypted with DesUtils to rollback_sale_order. On code 0 the returned result set is saved
 * locally through SalesQueries.saveOrderDocument and the stream completes without emitting a
 * value; otherwise it errors with the server's message.
 */
package app.sales.query;

import app.net.Settings2;
import app.util2.DesUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.UUID;

public class RollbackOrderTask implements ObservableOnSubscribe<Integer> {
    public final SaleOrderService owner;
    public final UUID orderId;

    public RollbackOrderTask(SaleOrderService owner, UUID orderId) {

        this.owner = owner;
        this.orderId = orderId;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
        jo.addProperty("printId", orderId.toString());
        String des = DesUtils.encrypt(jo.toString(), DesUtils.KEY);
        ArchiveDownloader dl = new ArchiveDownloader();
        String method = "rollback_sale_order";
        Settings2 rs = dl.postRequest(method, des);
        if (rs.code == 0) {
            SalesQueries.saveOrderDocument(rs.source);
            emitter.onComplete();
        }
        else {
            emitter.onError(new Throwable(rs.name));
        }
    }
}
