/*
 * After a positive confirmation, clears the fragment's price and quantity rows, reapplies both
 * through the stock validator, then refreshes the activity.
 */
package app.layout;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class ConfirmCallback implements ConfirmDialog.ConfirmListener {
    public final SaleEntryFragment host;

    public ConfirmCallback(SaleEntryFragment host) {
        this.host = host;
    }

    @Override
    public void onConfirm(boolean value) {
        if (value) {
            Row lineToSwap = host.priceDataRow;
            Row lineWithGift = host.qtyDataRow;
            // Both rows are cleared before applyBoth receives them.
            host.clearRowValues(lineToSwap);
            host.clearRowValues(lineWithGift);
            host.stockValidator.applyBoth(lineToSwap, lineWithGift);
            host.activity.refresh(false, null, true);
        }
    }
}
