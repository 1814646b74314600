/*
 * Runs as an RxJava source that reverses shipment allocation for one customer's orders. It looks
 * up the local orders for the row's id and date, sends their IDs to the server query, and on a
 * zero code adjusts stock where order lines changed and sets each local order's zt to 101. On
 * success the emitter gets 1 and then completion. When no local orders exist it only completes,
 * and when the server code is non-zero it gets an error carrying settings2.name.
 */
package app.checkout.on;

import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import app.sales.query.SaleOrderService;
import app.sales.query.SalesQueries;
import app.config.SalesOrder;
import app.util.bind.ValueHelper;


import java.util.Date;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

public class CancelShipmentTask implements ObservableOnSubscribe<Integer> {
    public final DeliveryOrderFragment fragment;
    public final Row params;

    public CancelShipmentTask(DeliveryOrderFragment fragment, Row params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        // params must carry the fields rq and id; getFieldIndex resolves each column by name on
        // the row's own table.
        Date orderDate = params.getDate(
            params.table.getFieldIndex("rq"));
        Table localOrders = fragment.queryCustomerOrders(
            params.getUuid(params.table.getFieldIndex("id")), orderDate);

        // With no matching local orders the user is asked to re-download data, and the stream
        // completes without a value, so subscribers see neither success nor error.
        if (localOrders.getRowCount() == 0) {
            UiHelper.showMessage(fragment.activity, "请重新数据下载后再修改订单！", new Object[0]);
            emitter.onComplete();
            return;
        }

        // 构建订单ID列表并提交取消请求
        JsonObject serverParams = new JsonObject();
        JsonArray orderIds = new JsonArray();
        for (Row localOrder : localOrders.rows) {
            String orderId = localOrder.getString(
                localOrder.table.getFieldIndex("ID"));
            orderIds.add(orderId);
        }
        serverParams.add("ddzbids", orderIds);
        // The JSON object with the ddzbids array is DES-encrypted with DesUtils.KEY before the
        // query is sent; only code 0 takes the success branch.
        Settings2 settings2 = ValueHelper.createQuery("api_XSDD_cheXiaoPeihuo", DesUtils.encrypt(serverParams.toString(), DesUtils.KEY));
        if (settings2.code == 0) {
            // 取消成功，处理本地订单
            SaleOrderService saleOrderService = new SaleOrderService();
            // Holds the ID of the order being processed, so the log entry names the order that was
            // current when an exception occurred.
            String debugOrderId = "";
            try {
                for (Row localOrder : localOrders.rows) {
                    debugOrderId = localOrder.getUuid(localOrder.table.getFieldIndex("ID")).toString();
                    SalesOrder order = SalesOrder.load(
                        localOrder.getUuid(localOrder.table.getFieldIndex("ID")));
                    // Stock is adjusted only for orders whose lines changed; the status update
                    // below runs for every order either way.
                    if (order.isLineChanged) {
                        saleOrderService.adjustStockForDoc(order);
                    }
                    // 将订单状态置为 101
                    DbUtils.execute("update xs_ddzb set zt = 101 where id = '" +
                        localOrder.getString(localOrder.table.getFieldIndex("ID")) +
                        "'");
                }
            } catch (Exception ex) {
                // An exception ends the loop, so orders after the failing one keep their previous
                // zt. The exception is only logged, and onNext(1) still follows.
                SalesQueries.writeLog(ValueHelper.concat("后台撤销配货成功，终端撤销配货时出错！ddzbid=", debugOrderId),
                    ex.getMessage());
            }
            emitter.onNext(1);
            emitter.onComplete();
        } else {
            // The Throwable message is the name returned alongside the non-zero code.
            emitter.onError(new Throwable(settings2.name));
        }
    }
}
