package app.order.ui2;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

/**
 * When the delete is confirmed, clears both current rows, reports them to the listener and closes the screen.
 */
public class SwitchCallback implements ConfirmDialog.ConfirmListener {
    public final SaleEditFragment owner;
    public SwitchCallback(SaleEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean isOk) {
        if (isOk) {
            Row firstRow = owner.currentRow;
            Row secondRow = owner.currentSecondRow;
            owner.clearRow(firstRow);
            owner.clearRow(secondRow);
            // Notified only after both rows are cleared, so the listener sees them empty.
            owner.listener.applyBoth(firstRow, secondRow);
            owner.activity.goBack(false, null, true);
        }
    }
}
