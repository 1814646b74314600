/*
 * Background task that marks the fragment as importing and posts onImportFinished(true) to the
 * fragment's handler, so the callback runs on that handler's thread.
 */
package app.checkout.en;

import org.androidannotations.api.BackgroundExecutor;

public class StockRefreshTask extends BackgroundExecutor.Task {

    public final SalesCartFragment owner;

    public StockRefreshTask(SalesCartFragment owner, String name, long delay, String flag) {
        super(name, delay, flag);
        this.owner = owner;
    }

    @Override
    public void execute() {
        try {
            owner.isImporting = true;
            owner.handler.post(() -> owner.onImportFinished(true));
        } catch (Throwable e) {
           // Any failure goes to the default uncaught-exception handler instead of being dropped.
           Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
        }
    }
}
