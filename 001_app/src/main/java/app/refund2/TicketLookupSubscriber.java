/*
 * Runs the product query for a keyword and the fragment's customer, with both other filters set to
 * the empty GUID. The resulting table is emitted only if the search text is still this keyword;
 * the stream then completes.
 */
package app.refund2;

import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


/**
 * 按关键字查询并发送结果
 */

public class TicketLookupSubscriber implements ObservableOnSubscribe<Table> {

    public final SalesOrderFragment owner;
    public final String keyword;

    public TicketLookupSubscriber(SalesOrderFragment owner, String keyword) {
        this.owner = owner;
        this.keyword = keyword;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        // The query is blocking and runs on the subscribing thread, which DelayedSearchWatcher
        // sets to the io scheduler.
        Table table0 = SalesQueries.queryProductsForCustomer(keyword, GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), owner.customerInfo.id);
        // 关键字已被再次修改时不发送本次结果
        if (owner.searchText != keyword) {
            emitter.onComplete();
        } else {
            emitter.onNext(table0);
            emitter.onComplete();
        }
    }
}
