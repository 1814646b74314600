/*
 * Works out a customer count for one list item, stores it back in the item's row and shows it. The
 * stored "gs" value acts as a cache: a query runs only when it does not already hold a usable
 * count. The result is then clamped to zero or more.
 */
package app.ui.list;

import app.config.AppConfig;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;

import java.util.UUID;

public class CountRefresher implements Runnable {
    public final SelectableProductItem owner;

    public CountRefresher(SelectableProductItem selectableProductItem) {
        owner = selectableProductItem;
    }

    @Override
    public void run() {
        int gs = owner.binder.getInt("gs");
        String xlbf = "";
        UUID id = owner.binder.getUuid("ID");
        int count = 0;
        boolean uuidKappa = id.equals(AppConfig.uuidKappa);
        if (uuidKappa) {
            if (gs <= 0)
                gs = DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) FROM XS_KHDA A INNER JOIN XS_XLDY B ON A.ID = B.KHID WHERE B.XLID = ? AND A.SFZF = 0 AND B.SFZF = 0 ",
                        new String[]{AppConfig.getRouteId().toString()});
        } else if (ValueHelper.fieldEquals(owner.binder.table, "ID", owner.binder, "00000000-0000-0000-0000-000000000002")) {
            // This branch queries only for negative values, so a stored zero is kept. The other
            // two branches query again on zero.
            if (gs < 0)
                gs = SalesQueries.countUnvisitedCustomers();
        } else {
            if (gs <= 0) {
                gs = DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) FROM XS_KHDA A INNER JOIN XS_XLDY B ON A.ID = B.KHID WHERE B.XLID = ? AND A.SFZF = 0 AND B.SFZF = 0 AND A.KHLBID = ? ",
                        new String[]{AppConfig.getRouteId().toString(), owner.binder.getString("ID")});
            }
        }

        // For example, a stored gs of -1 with a query result of 5 becomes 5 and is written back,
        // so the next run skips the query.
        count = Math.max(gs, 0);

        owner.binder.setInt("gs", count);
        xlbf = ValueHelper.concatStringInt(xlbf, count);

        owner.binder.extras.put("xlbf", xlbf);
        owner.showCount(count);
    }
}
