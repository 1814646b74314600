/*
 * Drops the cached and stored so config when a context is given, then empties the owner's local so
 * directory.
 */
package app.soloader;

import android.content.Context;

/**
 * <p>
 * 清除本地so文件task<br>
 * 清空缓存的配置并直接删除本地so目录
 * </p>
 */
public final class SoClearTask implements Runnable {
    public SoLoader owner;
    public Context context;

    public SoClearTask(SoLoader owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {

        // Without a context only the directory is cleared.
        if (context != null) {
            SoInfoStore.cachedInfo = null;
            SoInfoStore.remove(context, "SO_INFO_ENTITY_KEY");
        }
        SoDirectory.clearDirectory(owner.soDirectory.getSoDir());
    }
}
