/*
 * Emits, once, up to three display entries for the detail's product and customer, taken from
 * SalesQueries.findBrandProducts, then completes. Each entry is a SparseArray. Key 1 holds a text
 * line with the date, quantity and unit price. Key 2 holds a new row of a local table carrying the
 * raw price "dj" and price level 3.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import android.util.SparseArray;

import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单据行数据源，最多取三条
 */
public class ReceiptLinesSource implements ObservableOnSubscribe<List<SparseArray<Object>>> {
    public final SaleRowView2 detail;

    public ReceiptLinesSource(SaleRowView2 detail) {
        this.detail = detail;
    }

    @Override
    public void subscribe(ObservableEmitter<List<SparseArray<Object>>> emitter) {
        Table table = SalesQueries.findBrandProducts(detail.getProduct().productId, detail.getKhda().id);
        // The local table gives each new row defaults of not read-only, zero prices and level 0
        // before price and jgjb are overwritten.
        Table lines = new Table();
        lines.addField("isReadOnly", ColumnType.Boolean).setValue(false);
        lines.addField("smallPrice",ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
        lines.addField("price",ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
        lines.addField("bigPrice",ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
        lines.addField("jgjb",ColumnType.Int).setValue(0);
        List<SparseArray<Object>> result = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            Row row = table.getRow(i);
            BigDecimal dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            int slIndex = row.getInt(row.table.getFieldIndex("sl"));
            Date date = row.getDate(row.table.getFieldIndex("rq"));
            // Unit price is dj times the product's conversionRate, rounded half-up to two places;
            // for example, dj 2.5 with rate 12 gives 30.00.
            BigDecimal scale = dj.multiply(detail.getProduct().conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP);

            // The date is shown as month-day followed by the Chinese weekday name.
            String dateDisplay = DateUtils.format2(date, "MM-dd") + DateUtils.getChineseWeekday(date);
            String unitName = detail.getProduct().formatQuantity(slIndex);
            String unitPrice = scale.toPlainString() + "/" + detail.getProduct().smallUnit;
            Row newRow = lines.newRow();
            newRow.setDecimal("price", dj);
            newRow.setInt("jgjb", 3);
            SparseArray<Object> map = new SparseArray<>();
            map.put(1, dateDisplay+" "+unitName+" "+unitPrice);
            map.put(2, newRow);
            result.add(map);
            // Stopping after index 2 limits the list to rows 0, 1 and 2, so at most three entries
            // are emitted.
            if (i == 2) {
                break;
            }
        }
        emitter.onNext(result);
        emitter.onComplete();
    }
}
