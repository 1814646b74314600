/*
 * Runs after the delete dialog is answered. Only a positive answer clears both the host fragment's
 * current and draft rows, passes them to orderContext.applyBoth and refreshes the activity. A
 * negative answer leaves everything as it was.
 */
package app.returnorder.ui;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class DeleteConfirmListener implements ConfirmDialog.ConfirmListener {
    public final SaleDetailFragment host;

    public DeleteConfirmListener(SaleDetailFragment host) {
        this.host = host;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            Row currentRecord = host.currentRecord;
            Row draftRecord = host.draftRecord;
            host.clearRecordValues(currentRecord);
            host.clearRecordValues(draftRecord);
            host.orderContext.applyBoth(currentRecord, draftRecord);
            host.activity.refresh(false, null, true);
        }
    }
}
