/*
 * When the confirm dialog answers yes, clears the owner editor's current and previous rows, passes
 * both to its stock validator and pops the fragment; a no does nothing.
 */
package app.sale.fragment;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class SaleConfirmListener implements ConfirmDialog.ConfirmListener {

    public final SaleItemEditor owner;

    public SaleConfirmListener(SaleItemEditor owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            SaleItemEditor owner = this.owner;
            Row bundleGroup2 = owner.currentRow;
            Row bundleGroup = owner.previousRow;
            owner.clearRow(bundleGroup2);
            owner.clearRow(bundleGroup);
            // Runs after both clearRow calls, so the validator gets the rows as clearRow left
            // them.
            owner.stockValidator.applyBoth(bundleGroup2, bundleGroup);
            this.owner.activity.popFragment(false, null, true);
        }

    }
}
