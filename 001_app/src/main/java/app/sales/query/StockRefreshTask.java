package app.sales.query;

import app.util2.DesUtils;
import app.util.bind.ValueHelper;

import f.g.b.t;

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
      final t pl = new t();
      ValueHelper.addJsonProperty(customerId, pl, "khid");
      pl.a("ywyid", pl.a((Object) salesmanId.toString()));
      return ValueHelper.createQuery("api_User_queryYwykqYwyjd", DesUtils.encrypt(pl.toString(), "<DES_KEY>"));
   }
}
