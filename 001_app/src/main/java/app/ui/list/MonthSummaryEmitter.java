package app.ui.list;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import app.config.ProductInfo;
import app.data.Row;
import app.sales.ReturnPlan;

import java.util.List;

/**
 * Adds up what is still to be returned under one agreement in one month (the row's "id", "year"
 * and "month" fields): the remaining cash of cash plans and the remaining product quantities of
 * product plans, split into big, middle and small units.
 */
public class MonthSummaryEmitter implements ObservableOnSubscribe<PromotionItemView7.Totals> {
    public final PromotionItemView7 view;
    public final Row params;

    public MonthSummaryEmitter(PromotionItemView7 view, Row row) {
        this.view = view;
        this.params = row;
    }

    @Override
    public void subscribe(ObservableEmitter<PromotionItemView7.Totals> emitter) throws Exception {
        // year, month and the agreement "id" all come from the row passed in.
        int year = params.getInt(params.table.getFieldIndex("year"));
        int month = params.getInt(params.table.getFieldIndex("month"));
        List<ReturnPlan> plans = ReturnPlan.listByXyIdAndYearMonth(params.getUuid(params.table.getFieldIndex("id")), year, month);
        PromotionItemView7.Totals totals = new PromotionItemView7.Totals();
        for (ReturnPlan plan : plans) {
            // Only types 3 (product) and 1 (cash) are counted; plans of any other type are
            // ignored.
            if (plan.type == 3) {
                // Product plans: the remaining quantity in big, middle and small units.
                int[] parts = new ProductInfo(plan.productId).splitQuantity(plan.remainingQuantity.intValue());
                totals.typeOneCount += parts[0];
                totals.typeTwoCount += parts[1];
                totals.typeThreeCount += parts[2];
            } else if (plan.type == 1) {
                // Cash plans: the remaining amount.
                totals.totalAmount = totals.totalAmount.add(plan.remainingAmount);
            }
        }
        // Exactly one Totals is emitted, all zeros when the month has no plans.
        emitter.onNext(totals);
        emitter.onComplete();
    }
}
