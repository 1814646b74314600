/*
 * Performs the red reversal of one receipt bill. It sends the salesman and bill id, encrypted, to
 * "api_XSDD_rollabckCQKD" through fetchPartitionedFile. On code 0 it reverses the payment in the
 * local database inside a transaction. It then emits a single 1 and completes, or emits one error
 * otherwise.
 */
package app.receipt.ui;

import app.net.Settings2;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.sales.query.SalesQueries;
import app.sales.query.ArchiveDownloader;
import app.config.UserSession;


import java.util.UUID;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import com.google.gson.JsonObject;

public class RollbackOnSubscribe implements ObservableOnSubscribe<Integer> {
    public final UUID billId;

    public RollbackOnSubscribe(RedReverseFragment fragment, UUID billId) {
        this.billId = billId;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        try {
            JsonObject map = new JsonObject();
            map.addProperty("ywyid", UserSession.salesmanGuid.toString());
            map.addProperty("cqkdzbid", this.billId.toString());

            String jsonMjs = DesUtils.encrypt(map.toString(), DesUtils.KEY);
            ArchiveDownloader downloader = new ArchiveDownloader();
            Settings2 body = downloader.fetchPartitionedFile("api_XSDD_rollabckCQKD", jsonMjs);
            if (body.code == 0) {
                // The local reversal runs only when the queried wldwid differs from
                // ConvertUtils.emptyUuid; otherwise the server result alone counts as success.
                UUID custID = DbUtils.queryUuid("SELECT wldwid FROM CW_CQKDZB WHERE ID = ? ",
                        new String[]{this.billId.toString()});
                if (!custID.equals(ConvertUtils.emptyUuid))
                {
                    DbUtils.beginTransaction2();

                    SalesQueries.reversePayment(this.billId, true);
                    DbUtils.commitTransaction();
                }

                // The value 1 carries no data; RedReverseObserver reacts only to its arrival.
                emitter.onNext(1);
                emitter.onComplete();
            } else {
                Throwable error = new Throwable(body.name);
                emitter.onError(error);
            }
        } catch (Exception ex) {
            // Any exception, including one from the local update, becomes an error carrying only
            // the exception's message.
            Throwable error = new Throwable(ex.getMessage());
            emitter.onError(error);
        }
    }
}
