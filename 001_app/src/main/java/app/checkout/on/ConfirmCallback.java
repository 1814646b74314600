/*
 * Once the confirm dialog reports a positive answer, loads the stored row's order items into the
 * holder's fragment; a negative answer does nothing.
 */
package app.checkout.on;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;

public class ConfirmCallback implements ConfirmDialog.ConfirmListener {
    public final DeliveryOrderSubmitter holder;
    public final Row item;

    public ConfirmCallback(DeliveryOrderSubmitter holder, Row item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onConfirm(boolean isConfirmed) {
        if (!isConfirmed) return;
        DeliveryOrderFragment.loadOrderItems(holder.fragment, item);
    }
}
