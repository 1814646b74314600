/*
 * Observable source that emits one receivable total for the current salesman and then completes.
 * It asks the server through api_XSDD_sumJRSFK with an encrypted JSON body, passing the empty GUID
 * as the customer id. On a non-zero response code it falls back to the local daily figure for
 * today.
 */
package app.customer.ui;

import com.google.gson.JsonObject;

import app.net.Settings2;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;

public class ReceivableSumFetcher implements ObservableOnSubscribe<BigDecimal> {
    public void subscribe(ObservableEmitter<BigDecimal> emitter) {
        JsonObject paramlist = new JsonObject();
        paramlist.addProperty("ywyid", UserSession.salesmanGuid.toString());
        paramlist.addProperty("khid", GuidHelper.emptyGuid().toString());
        Settings2 response = ValueHelper.createQuery("api_XSDD_sumJRSFK", DesUtils.encrypt(paramlist.toString(), DesUtils.KEY));
        BigDecimal summary;
        if (response.code == 0) {
            // The response's remark text becomes the total; text that cannot be converted gives
            // zero.
            summary = ConvertUtils.toBigDecimalOrZero((Object) response.remark);
        } else {
            summary = SalesQueries.queryDailyReceivable(DateUtils.now());
        }
        // onNext and onComplete run on both paths, so subscribers always get exactly one value.
        emitter.onNext(summary);
        emitter.onComplete();
    }

    public ReceivableSumFetcher(HomeFragment fragment) {
    }
}
