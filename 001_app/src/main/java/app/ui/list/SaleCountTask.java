/*
 * Counts the customers in the category whose ID is in host.binder whose days since zhbfsj exceed
 * bfzq, whose sfzf is 0 and whose id is in SalesQueries' subquery. It stores that count on the
 * row, as an int and as text in extras, then shows it on the host item.
 */
package app.ui.list;

import app.config.AppConfig;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class SaleCountTask implements Runnable {
    public final SelectableProductItem host;
    public SaleCountTask(SelectableProductItem host) {
        this.host = host;
    }

    @Override
    public void run() {
        Row r = host.binder;
        UUID cid = r.getUuid(r.table.getFieldIndex("ID"));
        // AppConfig.uuidLambda is replaced by GuidHelper.emptyGuid(), and the resulting string
        // fills both placeholders of the category test.
        cid = cid.equals(AppConfig.uuidLambda) ? GuidHelper.emptyGuid() : cid;
        // Everything appended after -- is an SQL comment, so it adds no condition.
        int gs = DbUtils.queryInt(ValueHelper.newBuilder("select count(*) gs from xs_khda a where (julianday('now') - julianday(a.zhbfsj)) > a.bfzq  and (a.khlbid = ? or ? = '00000000-0000-0000-0000-000000000000') and a.sfzf = 0 and a.id in ")
                        .append(SalesQueries.buildCustomerIdSubquery())
                        .append("-- and a.zhbfsj > '2000-01-01' -- and a.bfzq > 0 ").toString(),
                new String[]{cid.toString(), cid.toString()});

        r.setInt("gs", gs);
        String s = ValueHelper.concatStringInt("", gs);
        r.extras.put("cqwbf", s);
        host.showCount(gs);
    }
}
