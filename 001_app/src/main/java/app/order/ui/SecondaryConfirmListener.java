/*
 * Confirm-dialog callback for SaleItemFragment2. When confirmed, it clears the owner's current
 * row, calls clearRow with null, applies the row through the adapter with no second row, and
 * refreshes the activity state.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

public class SecondaryConfirmListener implements ConfirmListener {

    public final SaleItemFragment2 owner;

    public SecondaryConfirmListener(SaleItemFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (!confirmed) {
            return;
        }
        Row row = owner.currentRow;
        owner.clearRow(row);
        owner.clearRow(null);
        owner.adapter.applyBoth(row, null);
        owner.activity.refreshState(false, null, true);
    }
}
