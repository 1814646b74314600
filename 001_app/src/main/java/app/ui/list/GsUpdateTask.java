/*
 * Refreshes a product item's gs value. run counts customers between the row's rq date and one day
 * later, and stores the count both as an int field and as a string extra under gs. It then passes
 * the count to showVisitName.
 */
package app.ui.list;

import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Date;

public class GsUpdateTask implements Runnable {

    public final SelectableProductItem owner;

    public GsUpdateTask(SelectableProductItem owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Date date = owner.binder.getDate(owner.binder.table.getFieldIndex("rq"));
        int count = SalesQueries.countCustomersInPeriod(date, DateUtils.addDays(date, 1));
        owner.binder.setInt("gs", count);
        String v = ValueHelper.concatStringInt("", count);
        owner.binder.extras.put("gs", v);
        owner.showVisitName(count);
    }
}
