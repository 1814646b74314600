/*
 * Counts distinct customers whose category's flbid equals the parent row's id and whose id is in
 * the SalesQueries customer subquery, stores the count in the row's gs column and its khbftj
 * extra, then passes it to parent.postVisitCount.
 */
package app.ui.list;

import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;

public class CustomerCountTask2 implements Runnable {

    public final ProductCategoryItemView parent;

    public CustomerCountTask2(ProductCategoryItemView parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        String sql = ValueHelper.newBuilder(
                "select count(distinct a.id) from xs_khda a left join xs_khlb b on a.khlbid = b.id where b.flbid = ? "
                        + " and a.id in ").append(SalesQueries.buildCustomerIdSubquery()).toString();
        // The parent row's id is the only bind parameter and fills the single ? in the category
        // filter.
        int count = DbUtils.queryInt(sql, new String[]{this.parent.data.getString(this.parent.data.table.getFieldIndex("id"))});
        this.parent.data.values[this.parent.data.table.getFieldIndex("gs")] = String.valueOf(count);
        this.parent.data.extras.put("khbftj", ValueHelper.concatStringInt("", count));
        parent.postVisitCount(count);
    }
}
