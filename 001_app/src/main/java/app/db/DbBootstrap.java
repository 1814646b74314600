/*
 * Reads database settings from the application's manifest meta-data into a DbConfig and hands it
 * to DatabaseHolder, and also holds a global error hook in the RxJava style. initialize must run
 * before the database is used. reportError adjusts a throwable and offers it to the handler set
 * through setErrorHandler; if there is no handler, it prints the throwable and passes it to the
 * current thread's uncaught-exception handler.
 */
package app.db;

import android.content.Context;
import android.os.Environment;

import app.util.Logger2;
import io.reactivex.Scheduler;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.concurrent.Callable;

public final class DbBootstrap {

    /**
     * onError未捕获异常回调
     */
    public static volatile Consumer<? super Throwable> errorHandler;

    /**
     * 开启DB
     *
     */
    public static void initialize(Context context) {
        // Only the application context is stored in the config and used for the meta-data lookups.
        Context applicationContext = context.getApplicationContext();

        DbConfig config = new DbConfig(applicationContext);

        String dbPath = DbConfig.MetaDataReader.<String>readMetaData(applicationContext, "AA_DB_PATH");
        // A missing AA_DB_PATH becomes an empty path, and then the placeholders are expanded:
        // "%SD_PATH%/%PACKAGE_NAME%/db" becomes the external storage directory, a slash, the
        // package name and "/db".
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
        // A missing or zero AA_DB_VERSION falls back to 1, while 3 stays 3.
        versionCode = versionCode == null || versionCode == 0 ? 1 : versionCode;
        config.version = versionCode;
        // This is cleared only after the three reads, so MetaDataReader warnings are not logged
        // from this point on.
        Logger2.enabled = false;

        DatabaseHolder.setup(config);
    }

    public static void reset() {
        DatabaseHolder.reset();
    }

    // RxJavaPlugins:start
    public static void setErrorHandler(Consumer<? super Throwable> handler) {
        errorHandler = handler;
    }

    public static void reportError(Throwable e) {
        // The handler is read once into a local, so a concurrent setErrorHandler cannot swap it
        // between the null check and the call.
        Consumer<? super Throwable> _errorHandler = errorHandler;
        if (e == null) {
            e = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            // These types are reported as they are. Any other throwable is wrapped in an UndeliverableException
            // first.
            boolean b = e instanceof OnErrorNotImplementedException || e instanceof IllegalStateException
                    || e instanceof NullPointerException || e instanceof IllegalArgumentException
                    || e instanceof CompositeException;
            if (!b) {
                e = new UndeliverableException(e);
            }
        }
        if (_errorHandler != null) {
            try {
                _errorHandler.accept(e);
                return;
            } catch (Throwable e2) {
                // If the handler itself throws, its exception goes to the uncaught-exception
                // handler and control falls through, so the original error is then printed and
                // reported as well.
                e2.printStackTrace();
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, e2);
            }
        }
        e.printStackTrace(); // don't just swallow the Throwable

        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, e);
    }

    /**
     * The callable is invoked on every call, so the scheduler is never cached here.
     */
    public static Scheduler callScheduler(Callable<Scheduler> schedulerCallable) {
        try {
            // A null result fails the check. Any throwable from the callable or the check is
            // rethrown through ExceptionHelper.wrapOrThrow.
            Scheduler scheduler = schedulerCallable.call();
            ObjectHelper.requireNonNull(scheduler, "Scheduler Callable result can't be null");
            return scheduler;
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

}
