/*
 * Loads the selected product's brand price history for the current customer and emits one list of
 * at most three entries, then completes. In each SparseArray entry, key 1 holds a display line and
 * key 2 holds a row of a local price table carrying that record's unit price and a jgjb of 3.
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

public class ProductPriceSource
		implements ObservableOnSubscribe<List<SparseArray<Object>>> {
	public final SaleRowView7 selection;

	@Override
	public void subscribe(ObservableEmitter<List<SparseArray<Object>>> emitter) {
		Table allPrices = SalesQueries.findBrandProducts(selection.getProduct().productId, selection.getKhda().id);
		Table cloneTable = new Table();

		// The local table gets five typed fields, each with a starting value set on the field.
		// Each entry's row then sets only price and jgjb.
		cloneTable.addField("isReadOnly", ColumnType.Boolean).setValue(false);
		cloneTable.addField("smallPrice", ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
		cloneTable.addField("price", ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
		cloneTable.addField("bigPrice", ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
		cloneTable.addField("jgjb", ColumnType.Int).setValue(0);

		List<SparseArray<Object>> results = new ArrayList<>();
		// at most the first three rows are listed
		for (int i = 0; i < allPrices.getRowCount(); ++i) {
			Row priceRow = allPrices.getRow(i);
			BigDecimal price = priceRow.getDecimal(priceRow.table.getFieldIndex("dj"), -1), product;
			int quantity = priceRow.getInt(priceRow.table.getFieldIndex("sl"));
			Date date = priceRow.getDate(priceRow.table.getFieldIndex("rq"));
			// The displayed price is the unit price times the product's conversion rate, rounded
			// half up to two places. For example, 0.8333 × 12 = 9.9996 shows as 10.00.
			product = price.multiply(selection.getProduct().conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP);
			SparseArray<Object> content = new SparseArray<>();
			// The line reads as the MM-dd date, then the weekday, the formatted quantity, and the
			// converted price per big unit.
			content.put(1, DateUtils.format2(date, "MM-dd") + DateUtils.getChineseWeekday(date) + " " + selection.getProduct().formatQuantity(quantity) + " " + product.toPlainString() + "/" + selection.getProduct().bigUnitName);
			Row dataRow = cloneTable.newRow();
			dataRow.setDecimal("price", price);
			dataRow.setInt("jgjb", 3);
			content.put(2, dataRow);
			results.add(content);
			// A table with fewer than three rows yields fewer entries, and an empty table emits an
			// empty list before completing.
			if (i == 2) break;
		}
		ObservableEmitter createEmitter = emitter;
		createEmitter.onNext(results);
		createEmitter.onComplete();
	}

	public ProductPriceSource(SaleRowView7 selection) {
		this.selection = selection;
	}
}
