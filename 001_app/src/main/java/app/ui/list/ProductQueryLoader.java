/*
 * Wraps one stock-text lookup as an RxJava source. The constructor only stores its eight
 * arguments. Each subscription calls SalesRepository.formatStockText on the subscribing thread
 * with the row's tempId followed by those values, emits the single result and completes.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.sales.query.SalesRepository;


import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/**
 * Emits the text built by SalesRepository.formatStockText once, then completes.
 */
public class ProductQueryLoader implements ObservableOnSubscribe<String> {

    public ProductQueryLoader(SaleRowView7 context,
            UUID stockId,
            Date date,
            BigDecimal large,
            String warehouseId,
            String storeId,
            String productId,
            int fetchLimit) {
        this.source = context;
        this.id = stockId;
        this.date = date;
        this.amount = large;
        this.name = warehouseId;
        this.code = storeId;
        this.remark = productId;
        this.count = fetchLimit;
    }

    public void subscribe(ObservableEmitter<String> emitter) {
        // tempId is read from the row when a subscriber arrives, not when the loader is built, so
        // the current value is used. The stored values are passed in the order the constructor
        // received them, and several field names differ from their parameter names, so match them
        // by position.
        String text = SalesRepository.formatStockText(
                source.tempId,
                id,
                date,
                amount,
                name,
                code,
                remark,
                count
        );
        emitter.onNext(text);
        emitter.onComplete();
    }

    public final SaleRowView7 source;
    public final UUID id;

    public final Date date;
    public final BigDecimal amount;
    public final String name;
    public final String code;
    public final String remark;
    public final int count;
}
