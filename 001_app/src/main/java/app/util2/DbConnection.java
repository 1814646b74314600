package app.util2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.db.GpsDatabaseHelper;

/** The second database (fenxiao2.db: SysLog and XS_Gps), opened once and kept open. */
public class DbConnection {

    public static GpsDatabaseHelper helper;
    public static SQLiteDatabase database;

    /**
     * Synchronized so two threads cannot create two helpers. A database closed elsewhere is
     * reopened with the same helper.
     */
    public static synchronized void open() {
        if (database == null || !database.isOpen()) {
            if (helper == null) {
                // The folders of DB_PATH are made first, because SQLite cannot create the file in
                // a folder that does not exist.
                new java.io.File(GpsDatabaseHelper.DB_PATH).getParentFile().mkdirs();
                helper = new GpsDatabaseHelper(CurrentApplication.getInstance());
            }
            database = helper.getWritableDatabase();
        }
    }

    public static void exec(String sql) {
        open();
        database.execSQL(sql);
    }

    public static void exec(String sql, String[] args) {
        open();
        database.execSQL(sql, args);
    }

    public static long insert(String table, ContentValues values) {
        open();
        return database.insert(table, null, values);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        open();
        return database.update(table, values, where, args);
    }

    /** Same as {@link DbConnection#open}. */
    public static void ensureOpen() {
        open();
    }
}
