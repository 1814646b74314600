/*
 * Loads the xs_ywyda row for a salesman id and returns a SalesmanFile holding that row's id. When
 * no row matches, load throws a checked Exception with a fixed message, which @SneakyThrows lets
 * it do without declaring it.
 */
package app.sales;

import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DbUtils;

import lombok.SneakyThrows;

import java.util.UUID;

public class SalesmanFile {
    public UUID id;

    /* 通过业务员id初始化 */
    @SneakyThrows
    public static SalesmanFile load(UUID salesmanId)  {
        SalesmanFile file = new SalesmanFile();
        file.id = salesmanId;
        Cursor cursor = DbUtils.rawQueryWithArgs("select id, ywyxm, ywylbid from xs_ywyda  where id = ?",
            new String[] { salesmanId.toString() });
        if( cursor.moveToNext() ) {
            // The id parsed from the row by ConvertUtils replaces the argument set above.
            file.id = ConvertUtils.toUuid(cursor.getString(0));
            cursor.getString(1);
        } else {
            // The cursor is closed here because the close below is not reached on the throwing
            // path.
            cursor.close();
            throw new Exception("\u65e0\u6cd5\u521d\u59cb\u5316\u4e1a\u52a1\u5458\u6863\u6848\u3002");
        }

        cursor.close();

        return file;
    }
}
