/*
 * Captures the arguments of one stock label update so it can run later as a Runnable. run passes
 * all seven captured values to updateStockLabel on the held SaleRowView4, unchanged and in
 * constructor order. Every field is final, so one task always repeats the same call.
 */
package app.ui.list;

import java.util.Date;
import java.util.UUID;

public final class SaveRecordTask implements Runnable {
    private final SaleRowView4 service;
    private final UUID id;
    private final Date date;
    private final int type;
    private final String name;
    private final String unit;
    private final String remark;
    private final int count;

    public SaveRecordTask(SaleRowView4 service, UUID id, Date date, int type, String name, String unit, String remark, int count) {
        this.service = service;
        this.id = id;
        this.date = date;
        this.type = type;
        this.name = name;
        this.unit = unit;
        this.remark = remark;
        this.count = count;
    }

    @Override
    public final void run() {
        service.updateStockLabel(id, date, type, name, unit, remark, count);
    }
}
