/*
 * After a positive confirmation, clears the activity's current and gift order lines, reapplies
 * both through its entry handler, then refreshes the activity.
 */
package app.layout;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class ExpandCallback implements ConfirmDialog.ConfirmListener {
    public final SaleOrderActivity host;

    public ExpandCallback(SaleOrderActivity host) {
        this.host = host;
    }

    @Override
    public void onConfirm(boolean value) {
        if (value) {
            Row lineToSwap = host.currentOrderLine;
            Row lineWithGift = host.giftOrderLine;
            // Both lines are read before any change, so applyBoth receives the same objects that
            // were just cleared.
            host.clearLineFields(lineToSwap);
            host.clearLineFields(lineWithGift);
            host.entryHandler.applyBoth(lineToSwap, lineWithGift);
            host.activity.refresh(false, null, true);
        }
    }
}
