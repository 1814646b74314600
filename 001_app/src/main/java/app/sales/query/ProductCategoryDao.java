/*
 * Loads one XS_CPLB row by id into a ProductCategory, filling only id, parentId and name.
 */
package app.sales.query;

import android.database.Cursor;

import app.sales.ProductCategory;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;

import java.util.UUID;

public class ProductCategoryDao {
    public ProductCategory findCategory(UUID categoryId) {
        final String sql = "SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF]" +
                " FROM [XS_CPLB]" +
                " where id = ? ";

        String[] sqlArgs = new String[]{categoryId.toString()};
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, sqlArgs);

        // The model is created before the lookup, so when no row matches the caller gets an
        // unfilled ProductCategory rather than null.
        ProductCategory model = new ProductCategory();
        if (cursor.moveToNext()) {
            model.id = ValueHelper.readCursorUuid(cursor, "ID");
            model.parentId = ValueHelper.readCursorUuid(cursor, "FLBID");
            model.name = cursor.getString(cursor.getColumnIndex("CPLBMC"));
        }
        cursor.close();
        return model;
    }
}
