/*
 * Checks during subscription whether the order's customer would exceed the credit limit once the
 * payment table's amounts are added. If so, it fails with a prepared message; otherwise it emits
 * one empty item and completes.
 */
package app.checkout.en;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;


import java.math.BigDecimal;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

public class BalanceCheckSubscriber implements ObservableOnSubscribe<Object> {
    public final CardPayment owner;

    public BalanceCheckSubscriber(CardPayment owner) {
        this.owner = owner;
    }

    @Override
    public void subscribe(ObservableEmitter<Object> e) {
        // Starts from the balance already stored for the order's customer, and each payment row
        // adds to it below.
        BigDecimal newBalance = SalesQueries.getCustomerBalance(owner.order.id);

        for (Row row : owner.getPaymentTable().rows) {
            // Adds ysje only for rows whose zwys flag is false, reading the field by the index
            // looked up from its name.
            if (!row.getBoolean("zwys")) newBalance = newBalance.add(row.getDecimal(row.table.getFieldIndex("ysje"), -1));

            // The syppye amount counts only without the user's ZDHC setting (isFirstRun).
            if (!UserSession.isFirstRun) newBalance = newBalance.add(row.getDecimal(row.table.getFieldIndex("syppye"), -1));
        }

        Throwable err;
        if (SalesQueries.isOverCreditLimit(owner.order.id, newBalance)) {
            BigDecimal limit = SalesQueries.getSafetyCreditAmount(owner.order.id);
            // Both amounts are rounded half-up to two places for the message, so 1234.567 is shown
            // as 1234.57.
            String msg = String.format(owner.getString(R.string.calculate_check), newBalance.setScale(2, BigDecimal.ROUND_HALF_UP), limit.setScale(2, BigDecimal.ROUND_HALF_UP));
            // "1" tells the observer to show the cause's message.
            err = new Throwable("1", new Throwable(msg));
            e.onError(err);
            return;
        }
        ObservableEmitter<Object> emitter = e;
        // Emits a placeholder item to signal that the limit was not exceeded.
        emitter.onNext("");
        emitter.onComplete();
    }
}
