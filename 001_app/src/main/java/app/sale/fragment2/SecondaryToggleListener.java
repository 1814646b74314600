/*
 * Confirmation callback that works only when the user agrees. It clears the big-quantity and gift
 * order rows, passes both to the stock checker, then navigates away.
 */
package app.sale.fragment2;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class SecondaryToggleListener implements ConfirmDialog.ConfirmListener {
    public final GiftSaleEditFragment detail;

    public SecondaryToggleListener(GiftSaleEditFragment surface) { this.detail = surface; }

    @Override
    public void onConfirm(boolean confirmed) {
        // A declined dialog leaves the rows and screen unchanged.
        if (confirmed) {
            Row separator = detail.bigQtyOrderRow;  Row orderRow = detail.giftOrderRow;
            detail.clearGiftRow(separator);  detail.clearGiftRow(orderRow);
            detail.stockChecker.applyBoth(separator, orderRow);
            detail.activity.navigate(false, null, true);
        }
    }
}
