/*
 * Emits a single Integer count and then completes. It asks the api_XSDD_countJRKHBFJS service,
 * sending the current salesman GUID as encrypted JSON, and reads the count from the reply's remark
 * field when the code is 0.
 */
package app.customer.ui;


import com.google.gson.JsonObject;

import app.config.UserSession;
import app.net.Settings2;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.NumberUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class OrderCountSource implements ObservableOnSubscribe<Integer> {
    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        JsonObject params = new JsonObject();
        params.addProperty("ywyid", UserSession.salesmanGuid.toString());
        Settings2 result = ValueHelper.callService("api_XSDD_countJRKHBFJS", DesUtils.encrypt(params.toString(), DesUtils.KEY));
        // Falls back to the locally stored count when the server request fails
        Integer count = result.code == 0 ? NumberUtils.toInteger(result.remark) : SalesQueries.countCustomersInPeriod(DateUtils.now(), DateUtils.addDays(DateUtils.now(), 1));
        // Exactly one value is emitted per subscription, on whichever thread subscribes, since no
        // scheduler is applied here.
        emitter.onNext(count);
        emitter.onComplete();
    }

    public OrderCountSource(HomeFragment fragment) {}
}
