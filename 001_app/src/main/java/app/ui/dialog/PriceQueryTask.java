package app.ui.dialog;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import app.data.Table;
import app.sales.query.SalesQueries;

/**
 * 在后台查出商品对这个客户的各种价格（特价、价格方案、标准价、承包价、建议零售价、最近成交价）。
 */
public class PriceQueryTask implements ObservableOnSubscribe<Table> {
    public final BasePriceDialog dialog;

    public PriceQueryTask(BasePriceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        try {
            // Reads the dialog's fields at subscription time, so the date filter, product and
            // selectedType must be set before subscribing. The query blocks the thread it runs on.
            Table prices = SalesQueries.loadPriceTable(dialog.dateFilter.getId(), dialog.dataSource.productId,
                    dialog.dataSource.ppid, 0, null, dialog.selectedType);
            emitter.onNext(prices);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
