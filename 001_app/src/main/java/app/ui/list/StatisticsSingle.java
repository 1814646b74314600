/*
 * Totals the remaining return-plan figures for one row's year and month: amount-type plans add to
 * a decimal sum, quantity-type plans add their split counts, and the totals are emitted once
 * before completing.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.config.ProductInfo;
import app.data.Row;
import app.sales.ReturnPlan;


import java.util.List;

public class StatisticsSingle implements ObservableOnSubscribe<CategoryItemView7.QuantityTotals> {
    public final Row emitter;
    public final CategoryItemView7 owner;

    public StatisticsSingle(CategoryItemView7 owner, Row emitter) {
        this.owner = owner;
        this.emitter = emitter;

    }

    @Override
    public void subscribe(ObservableEmitter<CategoryItemView7.QuantityTotals> e) throws Exception {
        int year = emitter.getInt(emitter.table.getFieldIndex( "year" ));
        int month = emitter.getInt(emitter.table.getFieldIndex( "month" ));
        // The row must carry year, month and id fields; plans are listed for that id within that
        // month.
        List<ReturnPlan> outRows = ReturnPlan.listByXyIdAndYearMonth(emitter.getUuid(emitter.table.getFieldIndex( "id" )), year, month);

        CategoryItemView7.QuantityTotals result = new CategoryItemView7.QuantityTotals();

        for (ReturnPlan row : outRows) {
            // Plans of any type other than 1 or 3 are skipped and add nothing to the totals.
            int type = row.type;

            // 1：按金额累计；3：按数量累计
            if (type == 1) {
                result.amount = result.amount.add(row.remainingAmount);
            } else if (type == 3) {
                ProductInfo product = new ProductInfo(row.productId);
                // intValue drops any fraction of remainingQuantity before splitting, so 12.7 is
                // split as 12.
                int[] counts = product.splitQuantity(row.remainingQuantity.intValue()); //(sample, gift, unit)

                result.unitCount += counts[2];
                result.giftCount += counts[1];
                result.sampleCount += counts[0];
            }
        }

        ObservableEmitter<CategoryItemView7.QuantityTotals> sink = e;
        sink.onNext(result);
        sink.onComplete();

    }
}
