package app.checkout.en;

import k.a.a.a;

public class StockRefreshTask extends a.b {

    public final SalesCartFragment owner;

    public StockRefreshTask(SalesCartFragment owner, String name, long delay, String flag) {
        super(name, delay, flag);
        this.owner = owner;
    }

    @Override
    public void a() {
        try {
            // Errors are passed to the default uncaught handler instead of being dropped in the
            // background task.
            SalesCartFragment.submit(owner);
        } catch (Throwable e) {
           Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
        }
    }
}
