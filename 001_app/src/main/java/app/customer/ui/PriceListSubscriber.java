/*
 * Builds the price table for one product when an RxJava observable is subscribed. It has up to
 * three rows: the customer's special price, the price-scheme price and the standard price, in that
 * order. Each source yields a small-unit price. A zero price adds no row, and the table is emitted
 * once even when it is empty.
 */
package app.customer.ui;

import app.config.ProductInfo;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;

public class PriceListSubscriber implements ObservableOnSubscribe<Table> {
    public final ProductImageFragment2 presenter;

    public PriceListSubscriber(ProductImageFragment2 presenter) {
        this.presenter = presenter;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        final ProductInfo product = presenter.product;
        // Each row holds a label plus a price (dj) and unit name (dw) for the big, middle and
        // small units.
        final Table result = new Table();
        result.addField("jgjbmc");
        result.addField("ddj");
        result.addField("ddw");
        result.addField("zdj");
        result.addField("zdw");
        result.addField("xdj");
        result.addField("xdw");
        BigDecimal temp;
        {
            temp = SalesQueries.getCustomerPrice(
                    presenter.getDataManager().id,
                    product.productId
            );
            // A null customer price is treated as zero, so this source is skipped instead of
            // failing.
            if(temp == null){
                temp = BigDecimal.ZERO;
            }
            if(temp.compareTo(BigDecimal.ZERO) != 0) {
                Row row = result.newRow();
                row.values[row.table.getFieldIndex("jgjbmc")] = "特价";
                // The big-unit price is the small-unit price times conversionRate, rounded half-up
                // to two places, e.g. 1.255 × 12 gives 15.06 and 0.125 × 1 gives 0.13.
                row.setDecimal(
                        "ddj",
                        temp.multiply(product.conversionRate)
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                );
                row.values[row.table.getFieldIndex("ddw")] = product.bigUnitName;
                // The middle-unit price is not rounded, so its scale follows the operands, e.g.
                // 1.255 with ratio 6 gives 7.53.
                row.setDecimal("zdj", temp.multiply(new BigDecimal("" + product.midUnitRatio)));
                row.values[row.table.getFieldIndex("zdw")] = product.midUnitName;
                row.setDecimal("xdj", temp);
                row.values[row.table.getFieldIndex("xdw")] = product.smallUnit;
                result.addRow(row);
            }
        }
        {
            temp = SalesQueries.getUnitPrice(
                    presenter.getDataManager().id,
                    product.productId,
                    GuidHelper.emptyGuid()
            );
            if(temp.compareTo(BigDecimal.ZERO) != 0) {
                Row row = result.newRow();
                row.values[row.table.getFieldIndex("jgjbmc")] = "价格方案";
                row.setDecimal(
                        "ddj",
                        temp.multiply(product.conversionRate)
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                );
                row.values[row.table.getFieldIndex("ddw")] = product.bigUnitName;
                row.setDecimal("zdj", temp.multiply(new BigDecimal("" + product.midUnitRatio)));
                row.values[row.table.getFieldIndex("zdw")] = product.midUnitName;
                row.setDecimal("xdj", temp);
                row.values[row.table.getFieldIndex("xdw")] = product.smallUnit;
                result.addRow(row);
            }
        }
        {
            // The standard price depends only on the product, not on the customer.
            temp = SalesQueries.getProductPrice(product.productId);
            if(temp.compareTo(BigDecimal.ZERO) != 0){
                Row row = result.newRow();
                row.values[row.table.getFieldIndex("jgjbmc")] = "标准价";
                row.setDecimal(
                        "ddj",
                        temp.multiply(product.conversionRate)
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                );
                row.values[row.table.getFieldIndex("ddw")] = product.bigUnitName;
                row.setDecimal("zdj", temp.multiply(new BigDecimal("" + product.midUnitRatio)));
                row.values[row.table.getFieldIndex("zdw")] = product.midUnitName;
                row.setDecimal("xdj", temp);
                row.values[row.table.getFieldIndex("xdw")] = product.smallUnit;
                result.addRow(row);
            }
        }
        emitter.onNext(result);
        emitter.onComplete();
    }
}
