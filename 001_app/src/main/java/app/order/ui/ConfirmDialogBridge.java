/*
 * Handles the answer to the order edit screen's confirmation dialog. On confirm it clears the
 * host's main and gift rows, reapplies stock checking to both, and then refreshes the activity; a
 * cancel does nothing.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class ConfirmDialogBridge implements ConfirmDialog.ConfirmListener {
    public final OrderEditFragment host;

    public ConfirmDialogBridge(OrderEditFragment host) {
        this.host = host;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            Row mainRow = host.mainRow;
            Row giftRow = host.giftRow;
            host.clearRowValues(mainRow);
            host.clearRowValues(giftRow);
            host.stockChecker.applyBoth(mainRow, giftRow);
            host.activity.refresh(false, null, true);
        }

    }
}
