/*
 * Holds the context, version, name and path that DbBootstrap fills in, and a helper that reads
 * values from the application's manifest meta-data.
 */
package app.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.util.Logger2;
import app.util.bind.ValueHelper;

/**
 * 数据库配置
 */
public class DbConfig {
    /**
     * 上下文
     */
    public Context context;
    /**
     * 版本
     */
    public int version;
    /**
     * 数据库名称
     */
    public String dbName;
    /**
     * 数据库路径
     */
    public String path;

    public DbConfig(Context context) {
        this.context = context;
    }

    /**
     * 获取数据库配置
     */
    public static class MetaDataReader {
        /**
         * Returns the value under key from the application's meta-data bundle, cast unchecked to
         * the caller's type; it returns null when the bundle is absent, the key is missing or the
         * package lookup throws.
         */
        public static <T> T readMetaData(Context context, String key) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    return (T) ai.metaData.get(key);
                }
            } catch (Exception e) {
                String message = ValueHelper.concatStrings("Couldn't find meta-data: ", key);
                // The warning is logged only while Logger2.enabled is true.
                if (Logger2.enabled) {
                    Log.w("ActiveAndroid", message);
                }
            }
            return null;
        }
    }
}
