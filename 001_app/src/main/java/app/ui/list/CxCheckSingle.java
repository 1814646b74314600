/*
 * Observable source that checks whether owner.getKhda() has price access to the owner's product
 * and reports that result for one row.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.data.Row;
import app.sales.query.CustomerGroupDao;


public class CxCheckSingle implements ObservableOnSubscribe<Boolean> {
    public final Row emitter;
    public final SaleRowEditor2 owner;

    public CxCheckSingle(SaleRowEditor2 owner, Row emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) {
        CustomerGroupDao dao = new CustomerGroupDao();
        boolean isCX = dao.hasPriceAccess(owner.getKhda(), owner.product.productId);

        // The result is stored in extras and emitted only if the row is still owner.currentRow;
        // otherwise neither onNext nor onComplete is called.
        if (this.emitter == owner.currentRow) {
            emitter.extras.put("isCX", isCX);
            ObservableEmitter<Boolean> sink = e;
            sink.onNext(isCX);
            sink.onComplete();
        }
    }
}
