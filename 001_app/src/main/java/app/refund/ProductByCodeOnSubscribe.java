/*
 * Runs the product query for one keyword on the subscribing thread, filtered by the presenter's
 * current warehouse and salesman mode, and emits the resulting table once before completing.
 */
package app.refund;

import app.config.UserSession;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


/**
 * 查询商品 By Code
 */
public class ProductByCodeOnSubscribe implements ObservableOnSubscribe<Table> {
    public final ReturnOrderFragment presenter;
    public final String productCode;

    public ProductByCodeOnSubscribe(ReturnOrderFragment presenter, String productCode) {
        this.presenter = presenter;
        this.productCode = productCode;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> subscriber) {
        Table thisTable = SalesQueries.findProducts(productCode,
                GuidHelper.emptyGuid(),
                GuidHelper.emptyGuid(),
                presenter.currentWarehouseId,
                UserSession.isSalesmanMode);
        // 关键字已变化时只结束，不发送结果
        if (productCode != presenter.searchKeyword) {
            // The check compares references, so the result is emitted only while the presenter
            // still holds the very String instance that started this query; any newer keyword ends
            // the stream silently.
            subscriber.onComplete();
            return;
        }
        subscriber.onNext(thisTable);
        subscriber.onComplete();
    }
}
