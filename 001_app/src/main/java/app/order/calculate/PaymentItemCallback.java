/*
 * Reacts to edits in the checkout fragment's balance allocation list. A changed amount recomputes
 * the swipeAmount total and shows it in errorView, or clears and hides that view when
 * UserSession.isSyncWifiOnly is false. A settled row passes its syppye amount and ppid to
 * allocateToBatches. An updated row reloads the receivable history for that ppid under the root
 * customer, then shares it through batchTablesById and the view's batchInfo.
 */
package app.order.calculate;

import android.view.View;

import app.config.AppConfig;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.ui.list.BalanceAllocationView;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public class PaymentItemCallback implements BalanceAllocationView.RefreshListener {

   public final CheckoutFragment host;

   @Override
   public void onAmountChanged(Row row, boolean cleared) {
      Table payItems = host.getPayTable();

      payItems.getFieldIndex("swipeAmount");
      BigDecimal amt = payItems.sumField("swipeAmount", -1);

      if (UserSession.isSyncWifiOnly) {
         // The total is rounded half-up to two places and printed without exponent, so 12.345
         // shows as 12.35.
         host.errorView.setText(ValueHelper.newBuilder("刷卡合计：")
            .append(amt.setScale(2, RoundingMode.HALF_UP).toPlainString())
            .toString()
         );
      } else {
         host.errorView.setText("");
         host.errorView.setVisibility(View.GONE);
      }
   }

   @Override
   public void onAmountSettled(Row item) {
      int paymentIndex = item.table.getFieldIndex("syppye");
      BigDecimal paymentAmount = item.getDecimal(paymentIndex, -1);

      UUID poolId = item.getUuid(item.table.getFieldIndex("ppid"));
      host.allocateToBatches(poolId, paymentAmount);
   }

   @Override
   public void onItemUpdated(Row row, BalanceAllocationView view) {
      int poolIdIndex = row.table.getFieldIndex("ppid");
      UUID ppId = row.getUuid(poolIdIndex);

      Table batchTable = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()), ppId);
      host.batchTablesById.remove(ppId);
      host.batchTablesById.put(ppId, batchTable);
      view.batchInfo = batchTable;
   }

   public PaymentItemCallback(CheckoutFragment host) {
      this.host = host;
   }
}
