/*
 * Runnable that captures a set of values at construction and, when run, passes them in the same
 * order to refreshStockText on the given ProductQuantityView2. The call uses the references held
 * at creation, not whatever the view holds when the task runs.
 */
package app.ui.list;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public final class PendingSaveTask implements Runnable {
    private final UUID uuid;
    private final Date date;
    private final BigDecimal amount;
    private final String name;
    private final String code;
    private final String remark;
    private final int type;

    private final ProductQuantityView2 repository;

    public PendingSaveTask(ProductQuantityView2 repository, UUID uuid, Date date, BigDecimal amount, String name, String code, String remark, int type) {
        this.repository = repository;
        this.uuid = uuid;
        this.date = date;
        this.amount = amount;
        this.name = name;
        this.code = code;
        this.remark = remark;
        this.type = type;
    }

    /**
     * Nothing is checked before the call, so repository must be non-null when the task is posted.
     */
    @Override
    public final void run() {
        repository.refreshStockText(uuid, date, amount, name, code, remark, type);
    }
}
