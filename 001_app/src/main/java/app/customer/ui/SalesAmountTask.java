/*
 * Computes a decimal amount for the current salesman and customer. It asks the server first and
 * falls back to a local daily-receivable query when the server does not answer with code 0.
 */
package app.customer.ui;

import com.google.gson.JsonObject;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.config.AppConfig;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class SalesAmountTask implements Callable {

    @Override
    public Object call() {
        final String json;
        {
            JsonObject object = new JsonObject();
            object.addProperty("ywyid", UserSession.salesmanGuid.toString());
            object.addProperty("khid", AppConfig.getCustomerId().toString());
            json = object.toString();
        }
        // The JSON request body is encrypted before the query is sent.
        final app.net.Settings2 server = ValueHelper.createQuery(
                "api_XSDD_sumJRSFK",
                DesUtils.encrypt(json, DesUtils.KEY));
        BigDecimal result = BigDecimal.ZERO;
        boolean success = server.code == 0;
        if (success) {
            // Code 0 means success. The remark is converted to a decimal and rounded half-up to
            // two places, so 12.345 becomes 12.35.
            return ConvertUtils.toBigDecimalOrZero((Object) server.remark).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return SalesQueries.queryDailyReceivableForCustomer(DateUtils.now(), AppConfig.getCustomerId());
    }

    public SalesAmountTask(HomeGridFragment owner) {}
}
