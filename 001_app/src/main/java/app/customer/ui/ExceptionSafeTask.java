package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

public class ExceptionSafeTask extends BackgroundExecutor.Task {
    public final ContractDetailFragment outer;
    public ExceptionSafeTask(ContractDetailFragment outer, String name, long timeout, String priority) {
        super(name,timeout,priority);
        this.outer = outer;
    }
    @Override
    public void execute() {
        try {
            ContractDetailFragment.buildPrintPreview(outer);
        } catch (Throwable th) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
        }
    }
}
