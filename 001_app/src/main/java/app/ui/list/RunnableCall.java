/*
 * Holds one showStock call on a SaleItemEditView2 with all its arguments fixed when it is built,
 * so the call can be posted and run later.
 */
package app.ui.list;

import java.util.UUID;

public final class RunnableCall implements Runnable {
    private final SaleItemEditView2 owner;

    private final int number;

    private final String text2;
    private final String text3;
    private final int count;

    private final UUID uuid;

    private final String text1;

    public RunnableCall(SaleItemEditView2 editAction, UUID uuid, int number, String text1, String text2, String text3, int count) {
        this.owner = editAction;
        this.uuid = uuid;
        this.number = number;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.count = count;
    }

    @Override
    public final void run() {
        // Passes the captured values in the order showStock expects.
        this.owner.showStock(this.uuid, this.number, this.text1, this.text2, this.text3, this.count);
    }
}
