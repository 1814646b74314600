/*
 * Sums an agreement's return plans for one year and month into a Totals object, then emits it once
 * and completes, as an observable source.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.config.ProductInfo;
import app.data.Row;
import app.sales.ReturnPlan;


import java.util.ArrayList;
import java.util.List;

public class MonthlyStatsLoader
		implements ObservableOnSubscribe<PromotionItemView.Totals> {

	public final Row params;
	public final PromotionItemView stats;

	public MonthlyStatsLoader(PromotionItemView view, Row row) {
		this.stats = view;
		params = row;
	}

	@Override
	public void subscribe(ObservableEmitter<PromotionItemView.Totals> emitter) throws Exception {
		int year = params.getInt(params.table.getFieldIndex("year"));
		int month = params.getInt(params.table.getFieldIndex("month"));
		// The row's year and month fields and its id, read as a UUID, select which plans are
		// loaded.
		List<ReturnPlan> plans = ReturnPlan.listByXyIdAndYearMonth(params.getUuid(params.table.getFieldIndex("id")), year, month);
		PromotionItemView.Totals stats = new PromotionItemView.Totals();
		// Type 3 plans add their remaining quantity, split by the product's units: parts[2] goes
		// to count, parts[1] to sequence and parts[0] to index. Type 1 plans add their remaining
		// amount to total. Other types are ignored. With no plans, the fresh Totals is still
		// emitted.
		for (ReturnPlan plan : (ArrayList<ReturnPlan>) plans) {
			switch (plan.type) {
				default:
					break;
				case 3: {
					ProductInfo prod = new ProductInfo(plan.productId);
					int[] parts = prod.splitQuantity(plan.remainingQuantity.intValue());
					stats.count += parts[2];
					stats.sequence += parts[1];
					stats.index += parts[0];
					break;
				}
				case 1: {
					stats.total = stats.total.add(plan.remainingAmount);

				}
			}
		}
		ObservableEmitter<PromotionItemView.Totals> createEmitter = emitter;
		createEmitter.onNext(stats);
		createEmitter.onComplete();
	}
}
