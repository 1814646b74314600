/*
 * Handles the answer to a sale item's delete confirmation. On a positive answer it clears the
 * fragment's current row, passes that row to the stock manager, then pops the fragment.
 */
package app.sale.fragment;

import app.data.Row;
import app.ui.dialog.ConfirmListener;

public class ConfirmDialogListener2 implements ConfirmListener {
    public final SaleItemFragment fragment;

    public ConfirmDialogListener2(SaleItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            SaleItemFragment fragment = this.fragment;
            Row row = fragment.currentRow;
            fragment.clearRow(row);
            fragment.clearRow((Row) null);
            // row was read from currentRow before both clearRow calls, so applyBoth gets the
            // original row object even if those calls replace currentRow.
            fragment.stockManager.applyBoth(row, null);
            this.fragment.activity.popFragment(false, null, true);
        }
    }
}
