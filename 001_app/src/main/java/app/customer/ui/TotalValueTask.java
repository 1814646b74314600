package app.customer.ui;

import com.google.gson.JsonObject;

import app.config.UserSession;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

/**
 * Asks the server for the salesman's receipts and payments of today (all customers) for the
 * reports grid; HomeFragment falls back to the local sum when this fails or times out.
 */
public class TotalValueTask implements Callable<BigDecimal> {
    public final HomeFragment owner;

    public TotalValueTask(HomeFragment owner) {
        this.owner = owner;
    }

    @Override
    public BigDecimal call() throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("ywyid", UserSession.salesmanGuid.toString());
        params.addProperty("khid", GuidHelper.emptyGuid().toString());
        Settings2 response = ValueHelper.createQuery("api_XSDD_sumJRSFK", DesUtils.encrypt(params.toString(), DesUtils.KEY));
        if (response.code != 0) {
            throw new Exception(response.name);
        }
        return ConvertUtils.toBigDecimalOrZero((Object) response.remark).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
}
