package app.customer.archive;

import app.data.Row;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DbUtils;

import g.a.c_2;
import g.a.d_2;

import java.util.Date;

/**
 * Source that refreshes the customer archive at most once per calendar day, based on the stored
 * xsjlgxsj time.
 */
public class CustomerUpdateSource implements d_2<Integer> {

    public final CustomerVisitFragment activity;

    public CustomerUpdateSource(CustomerVisitFragment customerVisitFragment) {
        activity = customerVisitFragment;
    }

    @Override
    public void a(c_2<Integer> emitter) {
        try {
            final Row customer = SalesQueries.findCustomer(activity.customer.id);
            Date lastUpdate = customer.getDate(customer.table.getFieldIndex("xsjlgxsj"));
            // Download again only when the stored update time is not from today
            if (DateUtils.compareDays(lastUpdate, DateUtils.now()) != 0) {
                ArchiveDownloader downloader = new ArchiveDownloader(activity.activity);
                downloader.syncCustomerData(activity.customer.id);
                downloader.downloadDisplayAgreement(activity.customer.id);
                // The stamp is written only after both downloads return, so a failed download
                // leaves the old time and the next load retries.
                DbUtils.execSql("update xs_khda set xsjlgxsj = ? where id = ?", new String[]{DateUtils.formatDateTime(DateUtils.now())});
            }
            emitter.a(1);
            emitter.c();
        } catch (final Exception ex) {
            SalesQueries.writeLog("", ex.getMessage());
            emitter.a(new Throwable(ex.getMessage()));
        }
    }
}
