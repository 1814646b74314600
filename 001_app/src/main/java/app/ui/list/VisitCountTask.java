/*
 * Counts today's distinct ids in xs_ywykqcb for the current salesman, writes the count into the
 * host row's data and passes it to postVisitCount.
 */
package app.ui.list;

import app.config.UserSession;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.Date;

public class VisitCountTask implements Runnable {

    public VisitCountTask(ProductCategoryItemView host) {
        this.host = host;
    }

    public final ProductCategoryItemView host;

    public void run() {
        Date t = DateUtils.getToday();
        // The date range is half-open, from the getToday date up to one day later. salesmanGuid
        // fills both the kqzbid and ywyid placeholders, so it must be non-null.
        final int visitCount =
                DbUtils.queryInt(
                        "select count(distinct id) from xs_ywykqcb \n"
                                + "where ddsj >= ? \n"
                                + "and ddsj < ? \n"
                                + "and (kqzbid = ? or ywyid = ?)",
                        new String[] {
                            DateUtils.formatDate(t),
                            DateUtils.formatDate(
                                    DateUtils.addDays(t, 1)),
                            UserSession.salesmanGuid.toString(),
                            UserSession.salesmanGuid.toString()
                        });
        final Row row = host.data;
        // A count of 3 is stored as the string 3 in the gs field, before the khbftj extra is set
        // and the host is told.
        row.values[row.table.getFieldIndex("gs")] = String.valueOf(visitCount);
        row.extras.put("khbftj", ValueHelper.concatStringInt("", visitCount));
        host.postVisitCount(visitCount);
    }
}
