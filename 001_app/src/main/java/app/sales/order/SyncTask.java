/*
 * Background executor task that runs AddOrderProductFragment.submitWithUploadCheck for the held
 * fragment. The id, delay and serial given to the constructor go straight to
 * BackgroundExecutor.Task, and any throwable goes to the default uncaught handler.
 */
package app.sales.order;

import org.androidannotations.api.BackgroundExecutor;


public class SyncTask extends BackgroundExecutor.Task {
    public final AddOrderProductFragment job;

    public SyncTask(AddOrderProductFragment ref, String str, long j, String str2) {
        super(str, j, str2);
        this.job = ref;
    }

    @Override
    public void execute() {
        try {
            AddOrderProductFragment.submitWithUploadCheck(this.job);
        } catch (Throwable th) {
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            defaultUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), th);
        }
    }
}
