/*
 * Confirm-dialog listener that reloads the delivery order fragment's data whenever the dialog
 * reports, whether confirmed or not.
 */
package app.sales.order;

import app.ui.dialog.ConfirmDialog;

public class OrderRefreshOnDismissListener implements ConfirmDialog.ConfirmListener {
    public final DeliveryOrderFragment host;

    @Override
    public void onConfirm(boolean confirmed) {
        this.host.reloadData();
    }

    public OrderRefreshOnDismissListener(DeliveryOrderFragment deliveryOrderFragment) {
        this.host = deliveryOrderFragment;
    }
}
