/*
 * Once confirmed with carryOver set, clears the fragment's current row, lets its stock checker
 * release that row, and pops the fragment. A confirmation without carryOver does nothing.
 */
package app.order.ui;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

/**
 * 确认后清空当前行并返回
 */
public class ToggleResetListener implements ConfirmDialog.ConfirmListener {
    public final SaleItemFragment3 owner;

    public ToggleResetListener(SaleItemFragment3 owner) {
        this.owner = owner;
    }

    /** 确认时清空当前行，返回 */
    @Override
    public void onConfirm(boolean carryOver) {
        if (carryOver) {
            SaleItemFragment3 fragment = owner;
            Row keepRow = fragment.currentRow;
            fragment.clearRow(keepRow);
            fragment.clearRow(null);
            // Passes the cleared row so stock recorded for it is released before the page closes.
            fragment.stockChecker.applyBoth(keepRow, null);
            owner.activity.popFragment(false, null, true);
        }
    }
}
