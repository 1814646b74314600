/*
 * Runs SystemSettingsFragment.downloadTailStamp for one fragment as an AndroidAnnotations
 * background task, queued by id, delay and serial.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

public class RetryTask extends BackgroundExecutor.Task {
    public final SystemSettingsFragment fragment;

    public RetryTask(final SystemSettingsFragment fragment, final String id, final long delay, final String serial) {
        super(id, delay, serial);
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        try {
            SystemSettingsFragment.downloadTailStamp(fragment);
        } catch (Throwable th) {
            // Any Throwable, errors included, is handed to the default uncaught-exception handler
            // on the current thread instead of being lost in the executor.
            Thread.UncaughtExceptionHandler handle = Thread.getDefaultUncaughtExceptionHandler();
            handle.uncaughtException(Thread.currentThread(), th);
        }
    }
}
