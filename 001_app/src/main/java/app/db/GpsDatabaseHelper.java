/*
 * Opens a SQLite database at an absolute path on external storage and keeps its schema at version
 * 4. onCreate builds SysLog and XS_Gps with every column the upgrade steps add, so a fresh
 * database needs no upgrade. onUpgrade applies each version's column additions from the stored
 * version to the target. onDowngrade has an empty body, so opening at a lower version leaves the
 * schema as it is instead of failing.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import app.util.bind.ValueHelper;
import app.util2.AppUtils;

public class GpsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * This is evaluated once when the class loads, using AppUtils.packageName as it is at that
     * moment, together with the external storage directory and "/databases/fenxiao2.db".
     */
    public static final String DB_PATH = ValueHelper.appendTwoReturn(new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/"), AppUtils.packageName, "/databases/fenxiao2.db");



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version is incremented first so the loop starts at the first version not yet
        // applied: going from 1 to 4 runs cases 2, 3 and 4, while going from 3 to 4 runs only case
        // 4.
        oldVersion++;
        while (oldVersion <= newVersion) {
            switch (oldVersion) {
                // SQLite matches table names case-insensitively, so XS_GPS is the XS_Gps table.
                // Each statement has its own catch, so one failing add, such as one for an
                // existing column, does not skip the next.
                case 2:
                    try {
                        db.execSQL("alter table XS_GPS add AliLat double not null default(0.00);");
                    } catch (Exception ex) {

                    }
                    try {
                        db.execSQL("alter table XS_GPS add AliLng double not null default(0.00);");
                    } catch (Exception ex) {

                    }
                    break;
                case 3:
                    try {
                        db.execSQL("alter table XS_GPS add mobileId nvarchar(50) not null default('');");
                    } catch (Exception ex) {

                    }
                    break;
                // This repeats the case 2 and 3 additions next to tlsj and swallows their errors
                // when the columns already exist, so any path to version 4 ends with all four
                // columns.
                case 4:
                    try {
                        db.execSQL("alter table XS_GPS add tlsj int not null default(0);");
                    } catch (Exception ex) {

                    }
                    try {
                        db.execSQL("alter table XS_GPS add AliLat double not null default(0.00);");
                    } catch (Exception ex) {

                    }
                    try {
                        db.execSQL("alter table XS_GPS add AliLng double not null default(0.00);");
                    } catch (Exception ex) {

                    }
                    try {
                        db.execSQL("alter table XS_GPS add mobileId nvarchar(50) not null default('');");
                    } catch (Exception ex) {

                    }
                    break;
            }
            oldVersion++;
        }
    }

    public GpsDatabaseHelper(Context context) {
        super(context, DB_PATH, null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Each CREATE is caught on its own, so a failure on SysLog does not stop XS_Gps from
            // being created.
            db.execSQL("CREATE TABLE [SysLog] (\n\t[Id] guid NOT NULL DEFAULT '00000000-0000-0000-0000-000000000000' PRIMARY KEY, \n\t[Date] datetime NOT NULL DEFAULT '0', \n\t[Logger] varchar(255) NOT NULL DEFAULT '', \n\t[Message] nvarchar(4000) NOT NULL DEFAULT '', \n\t[Exception] varchar(2000) NOT NULL DEFAULT '', \n\t[IsUpLoad] bit NOT NULL DEFAULT 0\n);");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("CREATE TABLE [XS_Gps] (\n\t[Id] guid NOT NULL DEFAULT '00000000-0000-0000-0000-000000000000' PRIMARY KEY, \n\t[SalerId] guid NOT NULL DEFAULT '00000000-0000-0000-0000-000000000000', \n\t[Date] datetime NOT NULL DEFAULT '0', \n\t[Latitude] float NOT NULL DEFAULT 0, \n\t[Longitude] float NOT NULL DEFAULT 0, \n\t[Speed] float NOT NULL DEFAULT 0, \n\t[Heading] float NOT NULL DEFAULT 0, \n\t[IsUpload] bit NOT NULL DEFAULT 0, \n\t[jwdlx] int NOT NULL DEFAULT 0, \n\t[Addr] nvarchar(200) NOT NULL DEFAULT '', \n\t[Radius] double NOT NULL DEFAULT 0.00, \n\t[Distance] double NOT NULL DEFAULT 0.00, \n\t[DingweiFangShi] nvarchar(50) NOT NULL DEFAULT '', \n\t[fxms] bit NOT NULL DEFAULT 0, \n\t[wifiopen] bit NOT NULL DEFAULT 0, \n\t[dataopen] bit NOT NULL DEFAULT 0, \n\t[sftl] bit NOT NULL DEFAULT 0, \n\t[tlsj] int NOT NULL DEFAULT 0, \n\t[wificonnect] bit NOT NULL DEFAULT 0,\n\tAliLat double not null default(0.00),\n\tAliLng double not null default(0.00),\n\tmobileId nvarchar(50) not null default('')\n);");
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
