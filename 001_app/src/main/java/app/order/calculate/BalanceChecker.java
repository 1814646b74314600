/*
 * Serves as the source of an RxJava Observable that checks the customer's credit before checkout.
 * It starts from the stored balance and adds two amounts from each payment row: ysje unless the
 * row's zwys flag is set, and syppye whenever UserSession.isFirstRun is false. It then asks
 * SalesQueries whether that total is over the limit, and either fails or emits one empty string
 * and completes.
 */
package app.order.calculate;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.data.Row;
import app.data.Table;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BalanceChecker implements ObservableOnSubscribe<Object> {


   public final CheckoutFragment host;


   @Override
   public void subscribe(ObservableEmitter<Object> emitter) {
      BigDecimal balance = SalesQueries.getCustomerBalance(AppConfig.getCustomerId());
      Table paymentItems = host.getPayTable();

      for (Row item : paymentItems.rows) {
         if (!item.getBoolean("zwys")) {
            int collectAmountIndex = item.table.getFieldIndex("ysje");
            BigDecimal collectAmount = item.getDecimal(collectAmountIndex, -1);
            balance = balance.add(collectAmount);
         }

         if (!UserSession.isFirstRun) {
            int settledIndex = item.table.getFieldIndex("syppye");
            BigDecimal settled = item.getDecimal(settledIndex, -1);
            balance = balance.add(settled);
         }
      }

      if (SalesQueries.isOverCreditLimit(host.customer.id, balance)) {
         BigDecimal limit = SalesQueries.getSafetyCreditAmount(host.customer.id);
         // Both figures are rounded half-up to two places for the message, so a balance of
         // 1234.565 is shown as 1234.57.
         String message = String.format(host.getString(R.string.calculate_check),
            balance.setScale(2, RoundingMode.HALF_UP),
            limit.setScale(2, RoundingMode.HALF_UP)
         );
         Throwable innerEx = new Throwable(message);
         // The outer message "1" is the marker SubmitObserver tests for, and the readable text
         // travels as the cause.
         Throwable throwable = new Throwable("1", innerEx);
         emitter.onError(throwable);
      } else {
         emitter.onNext("");
         emitter.onComplete();
      }
   }

   public BalanceChecker(CheckoutFragment host) {
      this.host = host;
   }
}
