/*
 * Class loader whose parent is the application context's loader. It holds a dex file, a class
 * cache keyed by name, and volatile enabled, closed and busy flags for subclasses. releaseDexFile
 * empties the cache, waits while busy is set, then marks the loader closed and closes the dex
 * file. Any failure is printed and, when OrderItemHelper.instance exists, logged through it.
 */
package app.soloader;

import android.content.Context;

import dalvik.system.DexFile;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseDexLoader extends ClassLoader {
    public final Context appContext;
    public final Map<String, Class<?>> classCache = new HashMap<>();
    public LoaderConfig config;
    public DexFile dexFile = null;
    public String dexPath;
    public volatile boolean enabled = true;
    public volatile boolean closed = false;
    public volatile boolean busy = false;

    public BaseDexLoader(Context context, LoaderConfig loaderConfig) {
        super(context.getClassLoader());
        this.appContext = context;
        this.config = loaderConfig;
    }

    public final void releaseDexFile() {
        try {
            synchronized (this.classCache) {
                this.classCache.clear();
            }
            if (this.dexFile != null) {
                // Wait for a running load to finish before closing the dex file.
                synchronized (this.dexFile) {
                    // wait() gives up the dexFile monitor, so this resumes only after a notify on
                    // that same object, and it loops until busy reads false.
                    while (this.busy) {
                        this.dexFile.wait();
                    }
                }
                this.closed = true;
                this.dexFile.close();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            OrderItemHelper orderItemHelper = OrderItemHelper.instance;
            if (orderItemHelper != null) {
                orderItemHelper.log(th, 1, "BaseLoader", "releaseDexFile()");
            }
        }
    }
}
