package app.ui.list;

import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Date;

/**
 * Load code 1 of a category row: counts the customers visited on the row's day ("rq", one day
 * long), stores the count in "gs" and as the "gs" extra, then posts it back to the row.
 * Same work as GsUpdateTask does for SelectableProductItem.
 */
public class CategoryCountTask implements Runnable {
    public final ProductCategoryItemView owner;

    public CategoryCountTask(ProductCategoryItemView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Date date = owner.data.getDate(owner.data.table.getFieldIndex("rq"));
        int count = SalesQueries.countCustomersInPeriod(date, DateUtils.addDays(date, 1));
        owner.data.setInt("gs", count);
        owner.data.extras.put("gs", ValueHelper.concatStringInt("", count));
        owner.postVisitCount(count);
    }
}
