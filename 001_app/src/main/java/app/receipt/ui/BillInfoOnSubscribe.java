/*
 * Runs the remote lookup for one bill. It builds a JSON query from the fragment's instanceId,
 * encrypts it with DesUtils.KEY and calls "get_cw_cqkdzb_info". The reply becomes either one
 * ResultSet followed by completion, or a single error.
 */
package app.receipt.ui;

import app.net.Settings2;
import app.util2.DesUtils;
import app.sales.query.ArchiveDownloader;


import app.data.ResultSet;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import com.google.gson.JsonObject;

public class BillInfoOnSubscribe implements ObservableOnSubscribe<ResultSet> {
    public final CollectMoneyDetailFragment fragment;

    public BillInfoOnSubscribe(CollectMoneyDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void subscribe(ObservableEmitter<ResultSet> emitter) throws Exception {
        JsonObject query = new JsonObject();
        // instanceId is read only when the observable is subscribed, so it must be set before the
        // fragment's view is created; otherwise the empty GUID is sent.
        query.addProperty("cqkdzbid", fragment.instanceId.toString());

        String json = DesUtils.encrypt(query.toString(), DesUtils.KEY);

        ArchiveDownloader arcDown = new ArchiveDownloader();
        Settings2 body = arcDown.requestWithTimeout("get_cw_cqkdzb_info", json);
        // Any non-zero code becomes an error whose message is the reply's name text.
        if (body.code == 0) {
            ResultSet resultSet = body.source;
            emitter.onNext(resultSet);
            emitter.onComplete();
        } else {
            Throwable error = new Throwable(body.name);
            emitter.onError(error);
        }
    }
}
