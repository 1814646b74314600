package app.db;

import android.content.Context;
import android.os.Environment;

import app.util.Logger2;
import g.a.g_2;

import java.util.concurrent.Callable;

public final class DbBootstrap {

    /**
     * onError未捕获异常回调
     */
    public static volatile g.a.k.a<? super Throwable> errorHandler;

    /**
     * 开启DB
     *
     */
    public static void initialize(Context context) {
        // The application context is used throughout, so the config does not hold on to the
        // caller's context.
        Context applicationContext = context.getApplicationContext();

        DbConfig config = new DbConfig(applicationContext);

        // A missing AA_DB_PATH leaves the path empty. String.replace substitutes every occurrence
        // of each placeholder.
        String dbPath = DbConfig.MetaDataReader.<String>readMetaData(applicationContext, "AA_DB_PATH");
        dbPath = dbPath == null ? "" : dbPath;
        if (dbPath.contains("%SD_PATH%")) {
            dbPath = dbPath.replace("%SD_PATH%", Environment.getExternalStorageDirectory().toString());
        }
        if (dbPath.contains("%PACKAGE_NAME%")) {
            dbPath = dbPath.replace("%PACKAGE_NAME%", applicationContext.getPackageName());
        }
        config.path = dbPath;

        String dbName = DbConfig.MetaDataReader.<String>readMetaData(applicationContext, "AA_DB_NAME");
        dbName = dbName == null ? "Application.db" : dbName;
        config.dbName = dbName;

        Integer versionCode = DbConfig.MetaDataReader.<Integer>readMetaData(applicationContext, "AA_DB_VERSION");
        // A missing or zero AA_DB_VERSION falls back to version 1.
        versionCode = versionCode == null || versionCode == 0 ? 1 : versionCode;
        config.version = versionCode;
        // Meta-data lookups after this point skip their warning log.
        Logger2.enabled = false;

        DbManager.setup(config);
    }

    public static void reset() {
        DbManager.reset();
    }

    // RxJavaPlugins:start
    public static void setErrorHandler(g.a.k.a<? super Throwable> handler) {
        errorHandler = handler;
    }

    public static void reportError(Throwable e) {
        // The volatile field is read once, so a concurrent setErrorHandler cannot swap the handler
        // between the null check and the call.
        g.a.k.a<? super Throwable> _errorHandler = errorHandler;
        if (e == null) {
            e = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            // These types are reported as they are. Any other throwable is wrapped in g.a.j.d_2
            // first.
            boolean b = e instanceof g.a.j.b || e instanceof IllegalStateException
                    || e instanceof NullPointerException || e instanceof IllegalArgumentException
                    || e instanceof g.a.j.a;
            if (!b) {
                e = new g.a.j.d_2(e);
            }
        }
        if (_errorHandler != null) {
            try {
                _errorHandler.a(e);
                return;
            } catch (Throwable e2) {
                e2.printStackTrace();
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, e2);
            }
        }
        e.printStackTrace(); // don't just swallow the Throwable

        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, e);
    }

    public static g_2 callScheduler(Callable<g_2> schedulerCallable) {
        try {
            // A null result fails the check. Any throwable from the callable or the check is
            // rethrown through g.a.l.h.b.a.
            g_2 scheduler = schedulerCallable.call();
            g.a.l.b.b.a(scheduler, "Scheduler Callable result can't be null");
            return scheduler;
        } catch (Throwable ex) {
            throw g.a.l.h.b.a(ex);
        }
    }

}
