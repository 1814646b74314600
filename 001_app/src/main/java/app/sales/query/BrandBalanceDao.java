/*
 * Reads and writes rows of XS_PPKHYE keyed by customer, product and day. findBalance maps today's
 * row for a customer and product to a SalesSummary2, and updateBalance writes its three decimal
 * totals back by row Id. An object returned by findBalance can therefore be adjusted and passed
 * straight back to updateBalance.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.sales.SalesSummary2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.UUID;

public class BrandBalanceDao {
    public SalesSummary2 findBalance(UUID customerId, UUID productId) {
        String sql = "SELECT [Id],[RQ],[Gsid],[KHID],[PPID],[PPMC],[JRYE],[SFZF],[JRYSK],[JRYISK] FROM [XS_PPKHYE]" +
                " WHERE KHID = ? " +
                "AND PPID = ?" +
                "AND RQ = ? ";
        // Both ids must be non-null; the date argument is today's string, so a row from an earlier
        // day is not found and the method returns null.
        String[] args = new String[]{customerId.toString(), productId.toString(), DateUtils.getTodayString()};
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, args);

        SalesSummary2 ppye = null;
        // Only the first matching row is mapped; with no match ppye stays null.
        if (cursor.moveToNext()) {
            ppye = new SalesSummary2();
            ppye.id = ValueHelper.readCursorUuid(cursor, "Id");
            ppye.date = ValueHelper.readCursorDate(cursor, "RQ");
            ppye.companyId = ValueHelper.readCursorUuid(cursor, "Gsid");
            ppye.ownerId = ValueHelper.readCursorUuid(cursor, "KHID");
            ppye.customerId = ValueHelper.readCursorUuid(cursor, "PPID");
            String ppmc = cursor.getString(cursor.getColumnIndex("PPMC"));
            ppye.totalQty = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("JRYE")));
            ConvertUtils.toBoolean(cursor.getString(cursor.getColumnIndex("SFZF")));
            ppye.totalAmount = ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("JRYSK")));
            ppye.totalPoints = ValueHelper.readCursorDecimal(cursor, "JRYISK");
        }
        cursor.close();

        return ppye;
    }

    public int updateBalance(SalesSummary2 ppye) {
        ContentValues values = new ContentValues();
        // toPlainString writes the decimals without exponent notation; all three totals and id
        // must be non-null.
        values.put("JRYE", ppye.totalQty.toPlainString());
        values.put("JRYSK", ppye.totalAmount.toPlainString());
        values.put("JRYISK", ppye.totalPoints.toPlainString());

        final String whereClause = " id = ? ";
        final String[] whereArgs = new String[]{ppye.id.toString()};
        return DbUtils.update2("XS_PPKHYE", values, whereClause, whereArgs);
    }
}
