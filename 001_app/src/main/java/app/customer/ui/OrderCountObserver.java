/*
 * RxJava observer through which OutStoreActivity counts down its pending checks before leaving a
 * store. Each onNext or onError decrements pendingCheckCount, and onNext may set xyPending;
 * whichever result brings the count to zero calls checkAgreementsBeforeLeave when xyPending is
 * set, and leaveStore otherwise.
 */
package app.customer.ui;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class OrderCountObserver implements Observer {
    public final OutStoreActivity owner;

    public OrderCountObserver(OutStoreActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        Table table = (Table) o;

        // The decrement comes before the row is inspected, so an empty or null table still counts
        // as a finished check.
        owner.pendingCheckCount--;
        if (table != null && table.getRowCount() > 0) {
            Row row = table.getRow(0);
            String orderDateTimeText = row.getString(row.table.getFieldIndex("jcrq"));
            // jcrq is parsed with the pattern yyyy-MM-dd, and only a compareDateTime result of
            // exactly -1 against today sets xyPending.
            if (DateUtils.compareDateTime(DateUtils.parseWithPattern(orderDateTimeText, "yyyy-MM-dd"), DateUtils.getToday()) == -1) {
                owner.xyPending = true;
            }
        } else {
            // A null table or one with no rows is treated the same as an outdated date.
            owner.xyPending = true;
        }

        if (owner.pendingCheckCount == 0) {
            if (owner.xyPending) {
                owner.checkAgreementsBeforeLeave();
            } else {
                owner.leaveStore();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        // An error counts as a finished check but leaves xyPending unchanged, so failed checks
        // alone never force the agreement path.
        if (--owner.pendingCheckCount == 0) {
            if (owner.xyPending) {
                owner.checkAgreementsBeforeLeave();
            } else {
                owner.leaveStore();
            }
        }
    }

    @Override
    public void onComplete() {

    }
}
