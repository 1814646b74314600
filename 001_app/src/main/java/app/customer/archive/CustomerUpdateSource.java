/*
 * Reads the customer's stored update time and resyncs data and display agreement only when that
 * time falls on a different day than now, then stamps the new time. It emits 1 whether or not a
 * download ran, so observers cannot tell the two cases apart. Errors are logged and passed on as
 * message-only Throwables.
 */
package app.customer.archive;

import app.data.Row;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DbUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Date;

public class CustomerUpdateSource implements ObservableOnSubscribe<Integer> {

    public final CustomerVisitFragment activity;

    public CustomerUpdateSource(CustomerVisitFragment customerVisitFragment) {
        activity = customerVisitFragment;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        try {
            final Row customer = SalesQueries.findCustomer(activity.customer.id);
            // The field index is looked up by column name on the row's table, not by a fixed
            // position.
            Date lastUpdate = customer.getDate(customer.table.getFieldIndex("xsjlgxsj"));
            // Download again only when the stored update time is not from today
            if (DateUtils.compareDays(lastUpdate, DateUtils.now()) != 0) {
                ArchiveDownloader downloader = new ArchiveDownloader(activity.activity);
                downloader.syncCustomerData(activity.customer.id);
                downloader.downloadDisplayAgreement(activity.customer.id);
                // For example, a stamp from yesterday triggers a download and is replaced with
                // now, so opening the same customer again today skips the download.
                DbUtils.execSql("update xs_khda set xsjlgxsj = ? where id = ?", new String[]{DateUtils.formatDateTime(DateUtils.now()), String.valueOf(activity.customer.id)});
            }
            emitter.onNext(1);
            emitter.onComplete();
        } catch (final Exception ex) {
            SalesQueries.writeLog("", ex.getMessage());
            emitter.onError(new Throwable(ex.getMessage()));
        }
    }
}
