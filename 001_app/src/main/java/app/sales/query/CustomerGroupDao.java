/*
 * Decides whether a product is covered by a current promotion that reaches a given customer. It
 * first loads the customer's group from xs_khlb to learn the group id and its parent FLBID. It
 * then lists xs_cxfp allocations of promotions whose xs_cxcb rows name the product, and tests each
 * allocation against the customer and both group ids.
 */
package app.sales.query;

import android.database.Cursor;

import app.data.Row;
import app.sales.Customer;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.List;
import java.util.UUID;

public class CustomerGroupDao {
    public boolean hasPriceAccess(Customer customer, UUID productId) {
        // customer.categoryId must be non-null, since its toString feeds the query.
        UUID customerGroupId = customer.categoryId;

        String sqlCustGroup = "select ID, KHLBMC, QTBM, FLBID from xs_khlb where id = ?";
        String[] sqlArgs2 = new String[]{customerGroupId.toString()};
        Cursor cursor2 = DbUtils.rawQueryWithArgs(sqlCustGroup, sqlArgs2);
        UUID parentGroupId = GuidHelper.emptyGuid();
        UUID id2 = GuidHelper.emptyGuid();

        // If several rows come back, the values of the last one read are kept; with none, both ids
        // stay GuidHelper.emptyGuid().
        while (cursor2.moveToNext()) {
            id2 = ValueHelper.readCursorUuid(cursor2, "ID");
            String khlbmc = cursor2.getString(cursor2.getColumnIndex("KHLBMC"));
            String qtbm = cursor2.getString(cursor2.getColumnIndex("QTBM"));
            parentGroupId = ConvertUtils.toUuid(cursor2.getString(cursor2.getColumnIndex("FLBID")));
        }
        cursor2.close();

        String sqlProdXsel = "select a.KHID, a.KHLBID from xs_cxfp a\n left join xs_cxzb b on a.cxzbid = b.id\nwhere a.cxzbid in (\nselect cb.cxzbid from xs_cxcb cb\nwhere cb.sfzf = '0' \nand cb.cpid = ?\n) and (b.ksrq <= ? and b.jsrq >= ?)\nand b.sfzf = '0'";
        // ksrq is compared with today's date string and jsrq with the current date-time, so the
        // promotion header must have started by today and still be running now; both the xs_cxcb
        // and xs_cxzb rows need sfzf = '0'.
        String[] sqlProdXselArgs = new String[]{productId.toString(), DateUtils.getTodayString(), DateUtils.getNowDateTime()};
        List<Row> rows = DbUtils.queryHelper(sqlProdXsel, sqlProdXselArgs).getTable(0).rows;
        for (Row row : rows) {
            // promotion applies to everyone, to this customer, or to the customer's group or parent group
            if ((row.getUuid(row.table.getFieldIndex("khid")).equals(GuidHelper.emptyGuid())
                    && row.getUuid(row.table.getFieldIndex("khlbid")).equals(GuidHelper.emptyGuid()))
                    || row.getUuid(row.table.getFieldIndex("khid")).equals(customer.id)
                    || ValueHelper.fieldUuidEquals(row.table, "khlbid", row, id2)
                    || ValueHelper.fieldUuidEquals(row.table, "khlbid", row, parentGroupId)
            ) {
                return true;
            }
        }
        return false;
    }
}
