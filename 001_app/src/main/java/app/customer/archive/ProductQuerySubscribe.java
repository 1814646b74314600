/*
 * Runs a single query on the subscribing scheduler, which is io in CustomerInfoItemView.load. The
 * query selects the A.ID values of XS_CXCB rows joined to XS_CPDA whose CXZBID equals the given id
 * and whose SFZF is '0'. It emits the first result table once and then completes.
 */
package app.customer.archive;

import app.data.Table;
import app.util2.DbUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.UUID;

/**
 * @description 查询列表项对应的商品记录
 */
public class ProductQuerySubscribe implements ObservableOnSubscribe<Table> {
    public final CustomerInfoAdapter2.CustomerInfoItemView itemView;
    public final UUID customerId;

    public ProductQuerySubscribe(CustomerInfoAdapter2.CustomerInfoItemView itemView, UUID customerId) {
        this.itemView = itemView;
        this.customerId = customerId;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        Table list = DbUtils.queryHelper("SELECT A.ID FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID = A.CPID WHERE A.CXZBID = ? AND A.SFZF = '0'", new String[]{customerId.toString()}).getTable(0);
        emitter.onNext(list);
        emitter.onComplete();
    }
}
