/*
 * On subscription, takes the records that SalesQueries.findBrandProducts returns for the editor's
 * product and customer and emits up to three entries as one list, then completes. Each entry is a
 * SparseArray: key 1 holds a display label and key 2 holds a price Row from a scratch table. The
 * label joins the sale date as month-day plus weekday, the quantity formatted by the product, and
 * the price scaled to the small unit. The price row carries the record's price and price level 3.
 */
package app.ui.list;

import android.util.SparseArray;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaleDetailLoader implements ObservableOnSubscribe<List<SparseArray<Object>>> {
    /**
     * Supplies the product and the customer used for the query and for formatting on the
     * subscribing thread.
     */
    public final SaleRowEditor2 productSource;

    @Override
    public void subscribe(ObservableEmitter<List<SparseArray<Object>>> emitter) {
        Table purchaseRecords = SalesQueries.findBrandProducts(
                productSource.getProduct().productId, productSource.getKhda().id);
        Table tempTable = new Table();
        Field2 f = tempTable.addField("isReadOnly", ColumnType.Boolean);
        f.setValue(false);
        f = tempTable.addField("smallPrice", ColumnType.BigDecimal);
        f.setValue(BigDecimal.ZERO);
        f = tempTable.addField("price", ColumnType.BigDecimal);
        f.setValue(BigDecimal.ZERO);
        f = tempTable.addField("bigPrice", ColumnType.BigDecimal);
        f.setValue(BigDecimal.ZERO);
        f = tempTable.addField("jgjb", ColumnType.Int);
        f.setValue(0);

        List<SparseArray<Object>> result = new ArrayList<>();
        for (int i = 0; i < purchaseRecords.getRowCount(); i++) {
            Row row = purchaseRecords.getRow(i);
            BigDecimal price = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            int saleQty = row.getInt(row.table.getFieldIndex("sl"));
            Date saleDate = row.getDate(row.table.getFieldIndex("rq"));
            // The record price times the product conversion rate, rounded half-up to two places: a
            // price of 1.5 with a rate of 12 gives 18.00, shown as "18.00/" followed by the small
            // unit name.
            BigDecimal smallAmount = price.multiply(productSource.getProduct().conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP);

            String noteStr = DateUtils.format2(saleDate, "MM-dd") +
                    DateUtils.getChineseWeekday(saleDate);
            String qtyStr = productSource.getProduct().formatQuantity(saleQty);
            String moneyStr = smallAmount.toPlainString() + "/" + productSource.getProduct().smallUnit;

            Row priceRow = tempTable.newRow();
            priceRow.setDecimal("price", price);
            priceRow.setInt("jgjb", 3);
            SparseArray<Object> node = new SparseArray<>();
            node.put(1, noteStr + " " + qtyStr + " " + moneyStr);
            node.put(2, priceRow);
            result.add(node);
            // Stops after the third record, so the list holds at most three entries; with no
            // records the emitted list is empty.
            if (i == 2)
                break;
        }
        // Exactly one onNext, then onComplete; an exception thrown above reaches the subscriber as
        // onError through Observable.create.
        emitter.onNext(result);
        emitter.onComplete();
    }

    public SaleDetailLoader(SaleRowEditor2 owner) {
        productSource = owner;
    }
}
