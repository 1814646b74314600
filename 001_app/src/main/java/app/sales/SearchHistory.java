/*
 * Tracks how often a keyword of a given type is used, stored in the local xs_searchHistory table.
 * findByKeyword loads a row, setUseCount records a new count and marks it changed, and save()
 * writes the count back only when that mark is set.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class SearchHistory
{
    public SearchHistory()
    {
        id = GuidHelper.emptyGuid();
        type = "";
        keyword = "";
        DateUtils.now();
        useCountChanged = false;
        useCount = 0;
    }

    public UUID id;
    //LX        类型
    public String type;
    //GJZ        keyword
    public String keyword;
    //SYPL        int	使用频率
    public int useCount;


    public final void fillFromCursor(Cursor cursor)
    {
        id = ConvertUtils.toUuid(cursor.getString(0));
        type = cursor.getString(1);
        keyword = cursor.getString(2);
        ConvertUtils.toDate(3);
        useCount = ConvertUtils.toInt(cursor.getString(4));

        // Clearing the flag leaves a freshly loaded row with nothing pending for save().
        useCountChanged = false;
    }

    public void save()
    {
        ContentValues values = new ContentValues();
        if (useCountChanged)
        {
            values.put("sypl", useCount);
        }
        // Runs for the row's id whether or not sypl was added, and the flag is cleared afterwards,
        // so setUseCount(5) followed by two save() calls writes 5 only in the first.
        DbUtils.update2("xs_searchHistory", values, "id=?", new String[]{id.toString()});

        useCountChanged = false;
    }

    public boolean useCountChanged;

    public void setUseCount(int useCount)
    {
        this.useCount = useCount;
        useCountChanged = true;
    }

    public static SearchHistory findByKeyword(String keyword, String type)
    {
        SearchHistory obj = null;
        String sql = "select id, lx, gjz, gxsj, sypl from xs_searchHistory where LX = ? and gjz = ?";

        // Arguments are bound in the order type then keyword to match LX and gjz; only the first
        // row is used, and null means no match.
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{type, keyword});
        if (cursor.moveToNext())
        {
            obj = new SearchHistory();

            obj.fillFromCursor(cursor);

        }
        cursor.close();
        return obj;
    }
}
