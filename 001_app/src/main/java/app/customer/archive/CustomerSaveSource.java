/*
 * Always syncs a customer's data and display agreement through ArchiveDownloader. It then stamps
 * the local xs_khda row with the current time as its last update and emits a single 1 on success.
 */
package app.customer.archive;

import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DbUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class CustomerSaveSource implements ObservableOnSubscribe<Integer> {

    public final CustomerVisitFragment activity;

    public CustomerSaveSource(CustomerVisitFragment customerVisitFragment) {
        activity = customerVisitFragment;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        try {
            ArchiveDownloader downloader = new ArchiveDownloader(activity.activity);
            downloader.syncCustomerData(activity.customer.id);
            downloader.downloadDisplayAgreement(activity.customer.id);
            // The timestamp is written last, so a failed download leaves the old time in place and
            // the update source's day check will fetch again.
            DbUtils.execSql("update xs_khda set xsjlgxsj = ? where id = ?", new String[]{DateUtils.formatDateTime(DateUtils.now()), String.valueOf(activity.customer.id)});
            emitter.onNext(1);
            emitter.onComplete();
        } catch (final Exception ex) {
            SalesQueries.writeLog("", ex.getMessage());
            // The exception is logged and passed on as a plain Throwable that carries only its
            // message, so observers see the text but not the original type or stack.
            emitter.onError(new Throwable(ex.getMessage()));
        }
    }
}
