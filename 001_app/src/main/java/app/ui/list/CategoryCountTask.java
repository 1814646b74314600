package app.ui.list;

import app.config.AppConfig;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Date;

/**
 * Load code 1 of a category row: counts the customers visited on the row's day ("rq", one day
 * long) or, on the history row itself, over the visit days; stores the count in "gs" and as the "gs" extra, then posts it back to the row.
 * Same work as GsUpdateTask does for SelectableProductItem.
 */
public class CategoryCountTask implements Runnable {
    public final ProductCategoryItemView owner;

    public CategoryCountTask(ProductCategoryItemView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // a day of the history ("rq") counts that day; the "历史拜访" row itself counts all its days
        Date date = owner.data.table.hasField("rq") ? owner.data.getDate(owner.data.table.getFieldIndex("rq"))
                : DateUtils.addDays(DateUtils.getToday(), -AppConfig.getVisitDays());
        Date end = owner.data.table.hasField("rq") ? DateUtils.addDays(date, 1) : DateUtils.addDays(DateUtils.getToday(), 1);
        int count = SalesQueries.countCustomersInPeriod(date, end);
        // The count is kept both as the "gs" field and as the "gs" extra, for readers of either.
        owner.data.setInt("gs", count);
        owner.data.extras.put("gs", ValueHelper.concatStringInt("", count));
        // The count goes back to the row through postVisitCount.
        owner.postVisitCount(count);
    }
}
