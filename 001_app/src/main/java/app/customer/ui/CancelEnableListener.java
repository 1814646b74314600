/*
 * Re-enables the StockFragment's print button when a dialog is cancelled, so printing can be
 * started again.
 */
package app.customer.ui;

import android.content.DialogInterface;

public class CancelEnableListener implements DialogInterface.OnCancelListener {
    public final StockFragment owner;

    public CancelEnableListener(StockFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        owner.printButton.setEnabled(true);
    }
}
