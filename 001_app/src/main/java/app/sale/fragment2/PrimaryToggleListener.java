/*
 * Confirmation callback that works only when the user agrees. It clears the gift fields on the
 * main and gift records, passes both to the stock validator, then navigates away.
 */
package app.sale.fragment2;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class PrimaryToggleListener implements ConfirmDialog.ConfirmListener {
    public final SaleEntryFragment summary;

    public PrimaryToggleListener(SaleEntryFragment summary) { this.summary = summary; }

    @Override
    public void onConfirm(boolean confirmed) {
        // A declined dialog leaves the records and screen unchanged.
        if (confirmed) {
            Row separator = summary.mainRecord;  Row orderRow = summary.giftRecord;
            summary.clearGiftFields(separator);  summary.clearGiftFields(orderRow);
            summary.stockValidator.applyBoth(separator, orderRow);
            summary.activity.navigate(false, null, true);
        }
    }
}
