/*
 * Holds the arguments of one loadStockAsync call on a SaleItemRowView2, so the call can be passed
 * around as a Runnable and performed later.
 */
package app.ui.list;

import java.util.Date;
import java.util.UUID;

public final class DeferredSaveTask implements Runnable {

    private final SaleItemRowView2 saver;
    private final UUID uuid;
    private final Date date;
    private final int type;
    private final String remark;
    private final String code;
    private final String name;
    private final int count;

    public DeferredSaveTask(SaleItemRowView2 saver, UUID uuid, Date date, int type, String remark, String code, String name, int count) {
        this.saver = saver;
        this.uuid = uuid;
        this.date = date;
        this.type = type;
        this.remark = remark;
        this.code = code;
        this.name = name;
        this.count = count;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same captured values.
        saver.loadStockAsync(uuid, date, type, remark, code, name, count);
    }
}
