/*
 * Sends customerId as khid and salesmanId as ywyid in encrypted JSON to api_User_queryYwykqYwyjd
 * through createQuery, and returns that call's result.
 */
package app.sales.query;

import app.util2.DesUtils;
import app.util.bind.ValueHelper;

import com.google.gson.JsonObject;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class StockRefreshTask implements Callable {
   public final UUID customerId;
   public final UUID salesmanId;

   public StockRefreshTask(UUID cxid, UUID ywyid) {
      customerId = cxid;
      salesmanId = ywyid;
   }

   @Override
   public Object call() {
      final JsonObject pl = new JsonObject();
      ValueHelper.addJsonProperty(customerId, pl, "khid");
      // salesmanId must be non-null, as its toString is called directly.
      pl.addProperty("ywyid", salesmanId.toString());
      return ValueHelper.createQuery("api_User_queryYwykqYwyjd", DesUtils.encrypt(pl.toString(), DesUtils.KEY));
   }
}
