/*
 * Counts the distinct customers in a customer category on the calling thread and writes the result
 * back into the owner's bound row. It then asks the owner to show the count. Each run issues one
 * query built from the row's flbid and id fields.
 */
package app.ui.list;

import app.util.bind.ValueHelper;
import app.sales.query.SalesQueries;
import app.util2.DbUtils;
import app.util2.GuidHelper;

/**
 * 统计客户类别中的客户
 */
public class CustomerCountTask implements Runnable {
    public final SelectableProductItem owner;

    public CustomerCountTask(SelectableProductItem owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Each filter is paired with a "? = empty guid" test, so passing the empty guid for flbid
        // or id switches that filter off. That is why each value is bound twice, in the order
        // flbid, flbid, id, id.
        String sql = ValueHelper.newBuilder("select count (distinct a.id ) from xs_khda a left join xs_khlb b on a.khlbid = b.id")
                .append(" where ((b.flbid = ? or")
                .append(" ? = '").append(GuidHelper.emptyGuid().toString()).append("') and")
                .append(" (b.id = ? or")
                .append(" ? = '").append(GuidHelper.emptyGuid().toString()).append("')) and")
                .append(" a.id in ").append(SalesQueries.buildCustomerIdSubquery())
                .toString();
        int count = DbUtils.queryInt(sql,
                owner.binder.getString(owner.binder.getTable().getFieldIndex("flbid")),
                owner.binder.getString(owner.binder.getTable().getFieldIndex("flbid")),
                owner.binder.getString(owner.binder.getTable().getFieldIndex("id")),
                owner.binder.getString(owner.binder.getTable().getFieldIndex("id")));
        // The count is stored as text in the gs field and again under the khbftj extra, so it
        // stays with the row after this task ends.
        owner.binder.values[owner.binder.getTable().getFieldIndex("gs")] = String.valueOf(count);
        owner.binder.extras.put("khbftj", ValueHelper.concatStringInt("", count));
        owner.showCount(count);
    }
}
