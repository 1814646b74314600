/*
 * Picks and creates the app's storage folder: the external storage root plus the package name when
 * external storage is mounted, otherwise the internal files directory plus the package name. The
 * path is kept in static storagePath, which stays null until initStorageDir runs. getInstance
 * lazily creates one shared instance.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import java.io.File;

public class StorageDir {

    public static String storagePath;

    public void initStorageDir(Context context) {

        /** 判断是否挂载 SD 卡，如果挂载，使用外存, 否则使用内存 */
        boolean sdExisted = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sdExisted) {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + AppUtils.packageName;
        }
        else {
            storagePath = context.getFilesDir().getAbsolutePath() + File.separator
                    + AppUtils.packageName;
        }

        File file = new File(storagePath);
        if (!file.exists())
            file.mkdirs();
    }

    public static StorageDir instance = null;

    public StorageDir() {
        Process.myPid();

    }

    public static StorageDir getInstance() {
        if (instance == null) {
            instance = new StorageDir();
        }
        return instance;
    }
}
