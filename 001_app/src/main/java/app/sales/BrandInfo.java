/*
 * Looks up one xs_pp row by brand id and maps its first two columns into a BrandInfo, returning
 * null when no row matches.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;

import java.util.UUID;

public class BrandInfo {
    public UUID id;
    public String name = "";

    public static BrandInfo findById(UUID brandId) {
        BrandInfo result = null;

        Cursor cursor = DbUtils.rawQuery2(ValueHelper.newBuilder("select id, ppmc, sfzhpp from xs_pp where id = '")
            .append(brandId.toString()).append("'").toString());
        // Only the first matching row is read, even if the query returns several.
        if (cursor.moveToNext()) {
            result = new BrandInfo();
            result.id = ConvertUtils.toUuid(cursor.getString(0));
            result.name = cursor.getString(1);
            ConvertUtils.toBoolean((Object) cursor.getString(2));
        }
        // The cursor is closed whether or not a row was found, so callers must check the result
        // for null.
        cursor.close();

        return result;
    }
}
