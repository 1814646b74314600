/*
 * Checks for an rs_ygda row whose ywyid matches a salesman id. findBySalesmanId returns a new
 * SalesmanInfo when a row exists and null otherwise. The object holds no data, so the result only
 * tells the caller whether the row was found.
 */
package app.sales;

import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class SalesmanInfo {

    public SalesmanInfo() {
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
    }

    public static SalesmanInfo findBySalesmanId(UUID salesmanId) {
        SalesmanInfo result = null;

        Cursor cursor = DbUtils.rawQueryWithArgs("SELECT [id], [bmid], [bmmc], [ygbm], [ygxm], [zjm], [zwid], [zwmc], [zpdz], [dh], [sfzf], [ywyid] FROM [rs_ygda]  where ywyid = ?",
            new String[]{salesmanId.toString()});
        if( cursor.moveToNext() ) {
            result = new SalesmanInfo();
            // i walks the twelve selected columns by position, so adding or reordering columns in
            // the query shifts every read below.
            int i = 0;

            /* every column is read, but none of the values is kept */
            ConvertUtils.toUuid(cursor.getString(i++));
            ConvertUtils.toUuid(cursor.getString(i++));
            cursor.getString(i++);

            cursor.getString(i++);
            cursor.getString(i++);
            cursor.getString(i++);

            ConvertUtils.toUuid(cursor.getString(i++));
            cursor.getString(i++);

            cursor.getString(i++);
            cursor.getString(i++);
            ConvertUtils.toBoolean((Object) cursor.getString(i++));
            ConvertUtils.toUuid(cursor.getString(i++));
        }

        // The cursor is closed on both paths, found or not, before returning.
        cursor.close();
        return result;
    }
}
