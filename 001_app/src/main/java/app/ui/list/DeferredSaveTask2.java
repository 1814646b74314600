/*
 * Holds the arguments of one postProductInfo call on a SaleRowEditor4 so the call can run later.
 * run passes the stored values unchanged to the owner.
 */
package app.ui.list;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public final class DeferredSaveTask2 implements Runnable {

    private final SaleRowEditor4 owner;
    private final UUID uuid;
    private final Date date;
    private final BigDecimal amount;
    private final String code;
    private final String title;
    private final String note;
    private final int type;

    /**
     * Only references are stored. The Date is mutable, so any change made to it before run is what
     * the owner receives.
     */
    public DeferredSaveTask2(SaleRowEditor4 owner, UUID uuid, Date date,
          BigDecimal amount, String code, String title, String note, int type) {
        this.owner = owner;
        this.uuid = uuid;
        this.date = date;
        this.amount = amount;
        this.code = code;
        this.title = title;
        this.note = note;
        this.type = type;
    }

    @Override
    public final void run() {
        this.owner.postProductInfo(this.uuid, this.date, this.amount, this.code,
                this.title, this.note, this.type);
    }
}
