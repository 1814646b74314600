/*
 * Acts as an Rx source: it asks CustomerGroupDao whether the row view's customer (getKhda) has
 * price access to the shown product. The result goes into the row's "isCX" extra before it is
 * emitted. The lookup runs on whatever thread the subscription is made on.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.data.Row;
import app.sales.query.CustomerGroupDao;


public class CxCheckObserver implements ObservableOnSubscribe<Boolean> {
    public final Row dataRow;
    public final SaleRowView7 cxTask;

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) {
        Boolean modified;
        CustomerGroupDao customerGroupDao = new CustomerGroupDao();
        modified = customerGroupDao.hasPriceAccess(
                cxTask.getKhda(), cxTask.productInfo.productId);

        // 只在该行仍为当前行时记录结果并发出
        if (dataRow == cxTask.row) {
            dataRow.extras.put("isCX", modified);
            emitter.onNext(modified);
            emitter.onComplete();
        }
    }

    public CxCheckObserver(SaleRowView7 caller, Row row) {
        cxTask = caller;
        dataRow = row;
    }
}
