package app.ui.list;

import app.config.ProductInfo;
import app.data.Row;
import app.sales.ReturnPlan;

import g.a.d_2;
import g.a.l.e.a.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds up the remaining return-plan totals for one agreement and month, taken from the "id",
 * "year" and "month" fields of params.
 */
public class MonthlyStatsLoader
		implements d_2<PromotionItemView.Totals> {

	public final Row params;
	public final PromotionItemView stats;

	public MonthlyStatsLoader(PromotionItemView view, Row row) {
		this.stats = view;
		params = row;
	}

	@Override
	public void a(g.a.c_2<PromotionItemView.Totals> emitter) throws Exception {
		int year = params.getInt(params.table.getFieldIndex("year"));
		int month = params.getInt(params.table.getFieldIndex("month"));
		List<ReturnPlan> plans = ReturnPlan.listByXyIdAndYearMonth(params.getUuid(params.table.getFieldIndex("id")), year, month);
		PromotionItemView.Totals stats = new PromotionItemView.Totals();
		for (ReturnPlan plan : (ArrayList<ReturnPlan>) plans) {
			switch (plan.type) {
				default:
					break;
				// Type 3 plans add quantities split into three unit parts. Index 2 goes to count,
				// 1 to sequence and 0 to index.
				case 3: {
					ProductInfo prod = new ProductInfo(plan.productId);
					int[] parts = prod.getQuantityParts(plan.remainingQuantity);
					stats.count += parts[2];
					stats.sequence += parts[1];
					stats.index += parts[0];
					break;
				}
				// Type 1 plans add remaining amount. Any other type is ignored.
				case 1: {
					stats.total = stats.total.add(plan.remainingAmount);

				}
			}
		}
		b.a<PromotionItemView.Totals> createEmitter = (b.a) emitter;
		createEmitter.a(stats);
		createEmitter.c();
	}
}
