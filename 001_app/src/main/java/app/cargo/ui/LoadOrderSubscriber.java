/*
 * Runs the product search for one keyword and emits the result table only when that keyword still
 * matches the fragment's lastKeyword, otherwise completing with no value.
 */
package app.cargo.ui;

import app.data.Table;
import app.util2.GuidHelper;
import app.sales.query.SalesQueries;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class LoadOrderSubscriber implements ObservableOnSubscribe<Table> {
    public final CarOrderFragment activity;
    public final String orderId;

    public LoadOrderSubscriber(CarOrderFragment activity, String orderid) {
        this.activity =activity;
        this.orderId = orderid;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {

        // The query runs synchronously on the subscribing thread, which EditTextChangeListener
        // sets to the io scheduler, so a slow search does not block the UI.
        Table result = SalesQueries.searchProductsByKeyword(
                orderId,
                GuidHelper.emptyGuid(),
                GuidHelper.emptyGuid(),
                activity.currentUuid
        );
        // a newer keyword has replaced this one, so its result is dropped
        if (orderId != activity.lastKeyword) {
            emitter.onComplete();
        } else {
            emitter.onNext(result);
            emitter.onComplete();
        }
    }
}
