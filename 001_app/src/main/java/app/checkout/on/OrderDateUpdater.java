/*
 * Changes the delivery date of a customer's orders, first on the server and then locally.
 * subscribe reads the id and the rq date from the chosen row and finds the matching orders through
 * the owner's queryCustomerOrders. It sends their ids and the new date as a DES-encrypted JSON
 * query to api_XSDD_zheRiPeiSong. On a zero result code it rewrites rq in xs_ddzb for each order,
 * then emits 1 and completes.
 */
package app.checkout.on;

import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;


import java.util.Date;
import java.util.UUID;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

public class OrderDateUpdater implements ObservableOnSubscribe<Integer> {

    public final Row row;
    public final DeliveryOrderFragment owner;
    public final Date date;

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        DeliveryOrderFragment owner = this.owner;
        UUID recordId = row.getUuid(row.table.getFieldIndex("id"));
        Date liftDate = row.getDate(row.table.getFieldIndex("rq"));
        Table orders = owner.queryCustomerOrders(recordId, liftDate);
        // With no local orders, a message asks for a fresh download and subscribe returns without
        // emitting any event.
        if (orders.getRowCount() == 0) {
            UiHelper.showMessage(
                    owner.activity,
                    "请重新数据下载后再修改订单！", new Object[0]);

            return;
        }

        JsonObject root = new JsonObject();
        JsonArray ids = new JsonArray();
        for (Row order : orders.rows) {
            String id = order.getString(order.table.getFieldIndex("id"));
            ids.add(id);
        }

        // Payload shape: {"ddzbids": [order ids...], "fhrq": the new date as formatted by
        // DateUtils.formatDate}.
        root.add("ddzbids", ids);
        root.addProperty("fhrq", DateUtils.formatDate(this.date));

        Settings2 result = ValueHelper.createQuery("api_XSDD_zheRiPeiSong", DesUtils.encrypt(root.toString(), DesUtils.KEY));
        // Code 0 is the only success; any other code becomes onError with result.name as the
        // message, and the local rows are left unchanged.
        if (result.code == 0)
        {
            /* 使用sql语句更新日期 */
            for (Row order : orders.rows)
            {
                String command = "update xs_ddzb set rq = '"
                        + DateUtils.formatDate(this.date)
                        + "' where id = '" + order.getString(order.table.getFieldIndex("ID"))
                        + "'";
                DbUtils.execute(command);
            }
            ObservableEmitter<Integer> createEmitter = emitter;
            createEmitter.onNext(1);
            createEmitter.onComplete();
        }
        else
        {
            emitter.onError(new Throwable(result.name));
        }
    }

    public OrderDateUpdater(DeliveryOrderFragment owner, Row row, Date date) {
        this.owner = owner;
        this.row = row;
        this.date = date;
    }
}
