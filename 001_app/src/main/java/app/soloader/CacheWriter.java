/*
 * Writes serialized CacheData bytes to a file through JsonUtil, either directly or on
 * ErrorReporter's executor. Failures are reported to ErrorReporter instead of being thrown.
 */
package app.soloader;

import android.content.Context;

import d.t.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.Random;

public class CacheWriter {

    public static void writeBytes(Context context, byte[] bytes) {
        CacheConfig config = JsonUtil.obtainConfig((WeakReference) null);

        JsonUtil.initConfig(context, config, "e", 1000, 307200, "2");

        if (config.store == null) {
            config.store = new CacheStore();
        }

        // The file name is a random number from 0 to 99 followed by the current nanoTime, for
        // example "42" + "123456789", so repeated writes rarely share a name.
        String name = Integer.toString((new Random()).nextInt(100)) + Long.toString(System.nanoTime());
        try {
            JsonUtil.writeFile(name, bytes, config);
            return;
        } catch (Throwable e) {
            ErrorReporter.report(e, "stm", "wts");
        }
    }

    public static synchronized void saveAsync(final CacheData data, final Context context) {
        ErrorReporter.executor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks on the class so that background writes never run writeBytes at the
                    // same time.
                    synchronized (CacheWriter.class) {
                        writeBytes(context, data.toBytes());
                    }
                } catch (Throwable e) {
                    ErrorReporter.report(e, "stm", "as");
                }
            }
        });
    }
}
