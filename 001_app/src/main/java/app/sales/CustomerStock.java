/*
 * Maps rows of xs_khdhkc onto CustomerStock objects. Both finders run the same ten-column select
 * and hand the open cursor to loadFromCursor, which reads the columns by position. Both finders
 * return null when no row matches.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class CustomerStock
{
    public UUID id = GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public UUID productId = GuidHelper.emptyGuid();
    public UUID subProductId = GuidHelper.emptyGuid();
    public int quantity = 0;
    public BigDecimal amount = BigDecimal.ZERO;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public int saleType = 0;

    /**
     * Expects the cursor to be already moved onto a row whose columns follow the finders' order:
     * id, khid, ppid, cpid, sl, je, dj, xslx, then tzsl and tzje. sl and xslx are parsed as int,
     * and je and dj as BigDecimal with zero as the fallback.
     */
    public final void loadFromCursor(Cursor cursor)
    {
        id = ConvertUtils.toUuid(cursor.getString(0));
        customerId = ConvertUtils.toUuid(cursor.getString(1));
        productId = ConvertUtils.toUuid(cursor.getString(2));
        subProductId = ConvertUtils.toUuid(cursor.getString(3));
        quantity = ConvertUtils.toInt(cursor.getString(4));
        amount = ConvertUtils.toBigDecimalOrZero(cursor.getString(5));
        unitPrice = ConvertUtils.toBigDecimalOrZero(cursor.getString(6));
        saleType = ConvertUtils.toInt(cursor.getString(7));
        ConvertUtils.toInt(cursor.getString(8));
        ConvertUtils.toBigDecimalOrZero(cursor.getString(9));
    }

    /**
     * Returns null, not an empty object, when the id has no row, so callers must check the result.
     */
    public static CustomerStock findById(UUID id)
    {
        Cursor cursor = DbUtils.rawQueryWithArgs(
                "select id, khid, ppid, cpid, sl, je, " +
                        "dj, xslx, tzsl, tzje " +
                        "from xs_khdhkc " +
                        "where id = ?",
        new String[]{id.toString()});
        CustomerStock stock = null;
        if (cursor.moveToNext())
        {
            stock = new CustomerStock();
            stock.loadFromCursor(cursor);
        }
        cursor.close();

        return stock;
    }

    /**
     * The type is turned into text for the xslx match, e.g. 2 becomes "2". When several rows
     * match, only the first one the cursor returns is used.
     */
    public static CustomerStock findByCustomerProductType(UUID customerId, UUID productId,
                                                    UUID subProductId, int type)
    {
        Cursor cursor = DbUtils.rawQueryWithArgs(
                "select id, khid, ppid, cpid, sl, je, " +
                "dj, xslx, tzsl, tzje " +
                "from xs_khdhkc " +
                "where khid = ? and ppid = ? " +
                "and cpid = ? and xslx = ?",
                new String[]{customerId.toString(), productId.toString(),
                        subProductId.toString(), ValueHelper.concatIntString(type, "")});
        CustomerStock stock = null;
        if (cursor.moveToNext())
        {
            stock = new CustomerStock();
            stock.loadFromCursor(cursor);
        }
        cursor.close();
        return stock;

    }
}
