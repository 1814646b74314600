/*
 * Static helpers that run SQL against the database returned by DatabaseHolder.getDatabase, fetched
 * afresh on each call. The scalar query methods open a cursor, read column 0 of the first row and
 * close the cursor in finally. They fall back to a type-specific default and rewrap any exception
 * as a RuntimeException. insert builds a parameterised statement from ContentValues, the
 * transaction helpers act only while a transaction is open, and the methods at the end are aliases
 * under other names.
 */
package app.util2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.data.ResultSet;
import app.data.Table;
import app.db.DatabaseHolder;
import app.util.Logger2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class DbUtils {
    /**
     * Matches the table name case-insensitively by lowering both sides; any error, including a
     * null name or a null cursor reaching getInt, is logged and gives false.
     */
    public static boolean tableExists(String str) {
        StringBuilder sb = new StringBuilder(256);
        Cursor cursor = null;
        sb.append("SELECT count(*) a");
        sb.append(" FROM sqlite_master WHERE type='table' AND LOWER(name)=?;");
        try {
            cursor = DatabaseHolder.getDatabase().rawQuery(sb.toString(), new String[]{str.toLowerCase()});
            if (cursor != null) {
                cursor.moveToNext();
            }
            // count(*) always yields exactly one row, so after moveToNext column 0 holds the
            // number of matching tables.
            return cursor.getInt(0) > 0;
        } catch (Exception e) {
            Logger2.errorWithTag("fenxiao", "checkColumnExists1..." + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static boolean columnExists(String str, String str2) {
        // The query runs outside the try, so an error from it, such as a missing table,
        // propagates; only errors from the field lookup give false.
        Table table = query("select * from " + str).getTable(0);
        try {
            return table.getField(str2) != null;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Runs with no arguments, so the SQL must contain no placeholders; the cursor is handed to
     * ResultSet.
     */
    public static ResultSet query(String str) {
        return new ResultSet(rawQuery2(str));
    }

    /**
     * Passes null arguments, so the SQL must contain no placeholders.
     */
    public static int queryIntValue(String str) {
        return queryInt(str, null);
    }

    // The single-value queries below return the default when there is no row or the value is NULL.
    public static UUID queryUuid(String str, String[] strArr) {
        Cursor cursor = null;
        // Defaults to ConvertUtils.DEFAULT_UUID, not null, when there is no row or the value is
        // NULL.
        UUID uuid = ConvertUtils.DEFAULT_UUID;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                uuid = ConvertUtils.toUuid(cursor.getString(0));
            }
        } catch (Exception e) {
            // SQL errors and ConvertUtils failures surface as an unchecked RuntimeException; the
            // finally block still closes the cursor.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uuid;
    }

    public static String queryString(String str) {
        return queryStringArgs(str, null);
    }

    public static Date queryDate(String str, String[] strArr) {
        Cursor cursor = null;
        // Unlike most of the other scalar helpers, a missing value gives null here.
        Date date = null;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                date = ConvertUtils.toDate((Object) cursor.getString(0));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return date;
    }

    public static Boolean queryBoolean(String str, String[] strArr) {
        Cursor cursor = null;
        // A missing row also gives false, so the result cannot tell "no row" apart from a stored
        // false.
        Boolean bool = false;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                String string = cursor.getString(0);
                // Case-insensitive: "1", "true" or "TRUE" give true; any other text, such as "0",
                // "yes" or "2", gives false.
                bool = Boolean.valueOf(string != null && (string.toLowerCase().equals("1") || string.toLowerCase().equals("true")));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bool;
    }

    public static String queryStringArgs(String str, String[] strArr) {
        Cursor cursor = null;
        // Returns an empty string, not null, when nothing is found.
        String str2 = "";
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                str2 = cursor.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return str2;
    }

    /**
     * Takes varargs: queryIntValue passes null, and queryScalar passes an array straight through.
     */
    public static int queryInt(String str, String... strArr) {
        Cursor cursor = null;
        int i = 0;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                i = cursor.getInt(0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i;
    }

    public static BigDecimal queryDecimal(String str, String[] strArr) {
        Cursor cursor = null;
        // Defaults to ZERO, whereas queryBigDecimal returns null, so the caller chooses whether a
        // missing value can be told apart from zero.
        BigDecimal bigDecimal = BigDecimal.ZERO;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                // The value passes through a double and BigDecimal.valueOf, which uses the
                // double's shortest decimal text: a stored 12.5 gives 12.5, and a stored integer 3
                // gives 3.0 with scale 1.
                bigDecimal = BigDecimal.valueOf(cursor.getDouble(0));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bigDecimal;
    }

    public static BigDecimal queryBigDecimal(String str, String[] strArr) {
        Cursor cursor = null;
        // Starts at null rather than ZERO; otherwise this works the same way as queryDecimal.
        BigDecimal bigDecimal = null;
        try {
            cursor = rawQueryWithArgs(str, strArr);
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                bigDecimal = BigDecimal.valueOf(cursor.getDouble(0));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bigDecimal;
    }

    public static SQLiteDatabase getDatabase() {
        return DatabaseHolder.getDatabase();
    }

    /**
     * Builds INSERT INTO t(a,b) VALUES (?,?) with one placeholder for each key. All non-null values
     * are bound as strings, so column affinity decides the stored type.
     */
    public static long insert(String str, ContentValues contentValues) {
        // A null or blank table name and null or empty values are each rejected with a
        // RuntimeException before any SQL is built.
        if (str == null) {
            throw new RuntimeException("要添加的表名不能为null。");
        } else if (str.trim().length() == 0) {
            throw new RuntimeException("要添加的表名不能为空。");
        } else if (contentValues == null) {
            throw new RuntimeException("要添加到表中的的值为null，values = null");
        } else if (contentValues.size() == 0) {
            throw new RuntimeException("要添加到表中的值为空，values.size() = 0。");
        } else {
            int i = 0;
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT ");
            sb.append(" INTO ");
            sb.append(str);
            sb.append('(');
            String[] strArr = new String[contentValues.size()];
            int i2 = 0;
            // Column names and values come from a single keySet pass, so value i always belongs to
            // column i; for example, {name="a", qty=null} puts "a" in slot 1 and NULL in slot 2.
            for (String str2 : contentValues.keySet()) {
                sb.append(i2 > 0 ? "," : "").append(str2);
                // getAsString turns a null value into null, which is bound as NULL below.
                strArr[i2] = contentValues.getAsString(str2);
                i2++;
            }
            sb.append(')');
            sb.append(" VALUES (");
            // Adds one placeholder per value, so three values give "?,?,?".
            while (i < strArr.length) {
                sb.append(i > 0 ? ",?" : "?");
                i++;
            }
            sb.append(')');
            SQLiteStatement compileStatement = DatabaseHolder.getDatabase().compileStatement(sb.toString());
            // SQLite bind indexes start at 1, hence i3 + 1.
            for (int i3 = 0; i3 < strArr.length; i3++) {
                if (strArr[i3] == null) {
                    compileStatement.bindNull(i3 + 1);
                } else {
                    compileStatement.bindString(i3 + 1, strArr[i3]);
                }
            }
            // Returns the new row ID from executeInsert, which is -1 when the insert fails.
            long executeInsert = compileStatement.executeInsert();
            compileStatement.close();
            return executeInsert;
        }
    }

    /**
     * Passes the values, where clause and arguments straight to SQLiteDatabase.update and returns
     * the number of rows changed.
     */
    public static int update2(String str, ContentValues contentValues, String str2, String[] strArr) {
        return DatabaseHolder.getDatabase().update(str, contentValues, str2, strArr);
    }

    /**
     * Returns the number of rows deleted.
     */
    public static int delete2(String str, String str2, String[] strArr) {
        return DatabaseHolder.getDatabase().delete(str, str2, strArr);
    }

    /**
     * execute and executeSql do the same thing; execSQL returns no rows.
     */
    public static void execute(String str) {
        DatabaseHolder.getDatabase().execSQL(str);
    }

    public static void executeWithArgs(String str, String[] strArr) {
        DatabaseHolder.getDatabase().execSQL(str, strArr);
    }

    public static void executeSql(String str) {
        DatabaseHolder.getDatabase().execSQL(str);
    }

    /**
     * Nests: inside an open transaction this starts a nested one, whose commit ends only it; the
     * outer commit or rollback covers this work, and a nested rollback rolls the outer one back.
     */
    public static void beginTransaction2() {
        DatabaseHolder.getDatabase().beginTransaction();
    }

    /**
     * Ends the transaction without marking it successful, so its work is discarded; does nothing
     * when no transaction is open.
     */
    public static void rollbackTransaction() {
        if (inTransaction2()) {
            DatabaseHolder.getDatabase().endTransaction();
        }
    }

    /**
     * Marks the transaction successful and then ends it; outside a transaction it does nothing.
     */
    public static void commitTransaction() {
        if (inTransaction2()) {
            DatabaseHolder.getDatabase().setTransactionSuccessful();
            DatabaseHolder.getDatabase().endTransaction();
        }
    }

    public static boolean inTransaction2() {
        return DatabaseHolder.getDatabase().inTransaction();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor rawQueryWithArgs(String str, String[] strArr) {
        return DatabaseHolder.getDatabase().rawQuery(str, strArr);
    }

    public static Cursor rawQuery2(String str) {
        return DatabaseHolder.getDatabase().rawQuery(str, null);
    }

    /**
     * Varargs form of query; the cursor is handed to ResultSet.
     */
    public static ResultSet queryHelper(String str, String... strArr) {
        return new ResultSet(rawQueryWithArgs(str, strArr));
    }

    public static void executeStatement(String str, String[] strArr) {
        DatabaseHolder.getDatabase().execSQL(str, strArr);
    }

    public static void closeDatabase() {
        DatabaseHolder.close();
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link DbUtils#delete2}. */
    public static int delete(String str, String str2, String[] strArr) {
        return delete2(str, str2, strArr);
    }

    /** Same as {@link DbUtils#executeWithArgs}. */
    public static void execSql(String str, String[] strArr) {
        executeWithArgs(str, strArr);
    }

    /** Same as {@link DbUtils#executeSql}. */
    public static void execSql(String str) {
        executeSql(str);
    }

    /** Same as {@link DbUtils#rawQueryWithArgs}. */
    public static Cursor rawQuery(String str, String[] strArr) {
        return rawQueryWithArgs(str, strArr);
    }

    /** Same as {@link DbUtils#update2}. */
    public static int update(String str, ContentValues contentValues, String str2, String[] strArr) {
        return update2(str, contentValues, str2, strArr);
    }

    /** Same as {@link DbUtils#update2}. */
    public static int updateRows(String str, ContentValues contentValues, String str2, String[] strArr) {
        return update2(str, contentValues, str2, strArr);
    }

    /** True when the query returns a row. */
    public static boolean exists(String str, String[] strArr) {
        // Only the presence of a first row counts; its values are never read, and an empty result
        // gives false.
        Cursor cursor = rawQueryWithArgs(str, strArr);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Same as {@link DbUtils#queryInt}. */
    public static int queryScalar(String str, String[] strArr) {
        return queryInt(str, strArr);
    }

    /** Same as {@link DbUtils#queryHelper}. */
    public static ResultSet query(String str, String[] strArr) {
        return queryHelper(str, strArr);
    }

    /** Same as {@link DbUtils#executeWithArgs}. */
    public static void execute(String str, String[] strArr) {
        executeWithArgs(str, strArr);
    }

    /** Same as {@link DbUtils#queryStringArgs}. */
    public static String queryString(String str, String[] strArr) {
        return queryStringArgs(str, strArr);
    }
}
