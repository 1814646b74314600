/*
 * Refreshes the host's visit count: queries the number, clamps negatives to zero, stores it under
 * "gs" and as text under "cqwbf", then hands it to postVisitCount.
 */
package app.ui.list;

import app.util.bind.ValueHelper;
import app.sales.query.SalesQueries;

public class RefreshCountTask implements Runnable {
    @Override
    public void run() {
        int count = SalesQueries.countOverdueVisitCustomers();
        // A negative result from the query is shown and stored as 0.
        if (count < 0) count = 0;
        host.data.setInt("gs", count);
        host.data.extras.put("cqwbf", ValueHelper.concatStringInt("", count));
        host.postVisitCount(count);
    }

    public final ProductCategoryItemView host;

    public RefreshCountTask(ProductCategoryItemView host) {
        this.host = host;
    }
}
