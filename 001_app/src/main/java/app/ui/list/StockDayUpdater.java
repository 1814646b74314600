/*
 * Runnable that counts customers in a window from getVisitDays days ago to tomorrow, clamps the
 * count at zero, stores it in the owner's data as int and string under gs, and passes it to
 * postVisitCount.
 */
package app.ui.list;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.sales.query.SalesQueries;
import app.config.AppConfig;

import java.util.Date;

public class StockDayUpdater implements Runnable {
    public final ProductCategoryItemView owner;

    public StockDayUpdater(ProductCategoryItemView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Date today = DateUtils.now();
        int stockDays = SalesQueries.countCustomersInPeriod(DateUtils.addDays(today, -AppConfig.getVisitDays()), DateUtils.addDays(today, 1));
        if (stockDays < 0) stockDays = 0;
        this.owner.data.setInt("gs", stockDays);
        this.owner.data.extras.put("gs", ValueHelper.concatIntString(stockDays, ""));
        this.owner.postVisitCount(stockDays);
    }
}
