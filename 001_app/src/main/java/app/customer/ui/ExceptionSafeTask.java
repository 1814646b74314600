package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

public class ExceptionSafeTask extends a.b {
    public final AgreementDetailFragment outer;
    public ExceptionSafeTask(AgreementDetailFragment outer, String name, long timeout, String priority) {
        super(name,timeout,priority);
        this.outer = outer;
    }
    @Override
    public void a() {
        try {
            AgreementDetailFragment.buildPrintPreview(outer);
        } catch (Throwable th) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
        }
    }
}
