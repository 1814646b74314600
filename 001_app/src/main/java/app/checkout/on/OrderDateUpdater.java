package app.checkout.on;

import f.g.b.n;
import f.g.b.s;
import f.g.b.v;
import app.data.Row;
import app.data.Table;
import app.sales.common.net.ApiResult;
import app.sales.common.util.Crypto;
import app.sales.common.util.DateFormats;
import app.sales.common.util.DbHelper;
import app.util2.UiHelper;


import java.util.Date;
import java.util.UUID;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import com.google.gson.JsonObject;

/**
 * Sends the new delivery date for every order in the lift to the server. On success the same date
 * is written to the local orders table.
 */
public class OrderDateUpdater implements ObservableOnSubscribe<Integer> {

    public final Row row;
    public final DeliveryOrderFragment owner;
    public final Date date;

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        DeliveryOrderFragment owner = this.owner;
        UUID recordId = row.getUuid(row.table.columnIndex("id"));
        Date liftDate = row.getDate(row.table.columnIndex("rq"));
        Table orders = DeliveryOrderFragment.loadOrders(owner, recordId, liftDate);
        // With no local orders an alert is shown and the emitter is never finished, so the
        // subscriber gets no value and no end.
        if (orders.rowCount() == 0) {
            UiHelper.showMessage(
                    owner.activity,
                    "请重新数据下载后再修改订单！", new Object[0]);

            return;
        }

        t root = new t();
        n ids = new n();
        for (Row order : orders.rows) {
            String id = order.getString(order.table.columnIndex("id"));
            // Null ids are sent as JSON null so the array keeps one entry per order.
            ids.a.add(id == null ? s.a : new v(id));
        }

        root.a("ddzbids", ids);
        root.a("fhrq", root.a((Object) DateFormats.toDateText(this.date)));

        // The request body is the encrypted JSON, with "ddzbids" as the id array and "fhrq" as the
        // date text.
        ApiResult result = f.d.a.a.a.b("api_XSDD_zheRiPeiSong", Crypto.encrypt(root.toString(), "CHANGEME"));
        // The local rows are changed only after the server returns code 0. Any other code is sent
        // as an error carrying the server message.
        if (result.code == 0)
        {
            /* 使用sql语句更新日期 */
            for (Row order : orders.rows)
            {
                String command = "update xs_ddzb set rq = '"
                        + DateFormats.toDateText(this.date)
                        + "' where id = '" + order.getString(order.table.columnIndex("ID"))
                        + "'";
                // Each order is updated with its own statement, so a failure partway leaves
                // earlier rows already changed.
                DbHelper.execute(command);
            }
            ObservableEmitter<Integer> createEmitter = emitter;
            createEmitter.onNext(1);
            createEmitter.onComplete();
        }
        else
        {
            emitter.onError(new Throwable(result.message));
        }
    }

    public OrderDateUpdater(DeliveryOrderFragment owner, Row row, Date date) {
        this.owner = owner;
        this.row = row;
        this.date = date;
    }
}
