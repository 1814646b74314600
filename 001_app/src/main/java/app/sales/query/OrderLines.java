package app.sales.query;

import app.data.Table;
import app.util2.DbUtils;

import java.util.UUID;

// The detail lines (XS_DDCB) of one order, as the order upload sends them.
public class OrderLines {
    /**
     * Returns the first table of the result; orderId must be non-null or toString() throws.
     */
    public static Table getByOrderId(UUID orderId) {
        return DbUtils.queryHelper("SELECT * FROM XS_DDCB WHERE DDZBID = ?", new String[]{orderId.toString()}).getTable(0);
    }
}
