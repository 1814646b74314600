/*
 * Creates threads that all join one thread group and are named with a prefix built from the given
 * name, "-thread-" and a per-factory counter that starts at 1. A null or empty name leaves the
 * prefix empty, so threads are then named just "1", "2" and so on.
 */
package app.soloader;

import android.text.TextUtils;

import app.util.bind.ValueHelper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Atomic, so factories used from several threads still give each thread a distinct number;
     * getAndIncrement hands out the old value, so the first thread gets 1.
     */
    public final AtomicInteger threadNumber;
    public final ThreadGroup threadGroup;
    public final String namePrefix;
    public final boolean daemon;

    static {
        new AtomicInteger(1);
    }

    public NamedThreadFactory(String name) {
        threadNumber = new AtomicInteger(1);

        namePrefix = TextUtils.isEmpty(name) ? "" : ValueHelper.concatStrings(name, "-thread-");
        daemon = false;
        SecurityManager securityManager = System.getSecurityManager();
        // With a security manager installed, its group is used; otherwise the group of the thread
        // running the constructor is used.
        threadGroup = securityManager == null ? Thread.currentThread().getThreadGroup() : securityManager.getThreadGroup();
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        final String threadName = namePrefix + threadNumber.getAndIncrement();
        // A stack size of 0 leaves the stack size to the platform default.
        final Thread thread = new Thread(threadGroup, runnable, threadName, 0L);
        thread.setDaemon(daemon);
        return thread;
    }
}
