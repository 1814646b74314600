/*
 * Handles the answer of a confirm dialog in printer settings: the printer is connected only on a
 * positive answer, and a negative one does nothing.
 */
package app.customer.ui;

import app.ui.dialog.ConfirmDialog;

public class ToggleResultListener implements ConfirmDialog.ConfirmListener {
    public final PrinterConfigFragment2 owner;

    @Override
    public void onConfirm(boolean confirmResult) {
        if (confirmResult) {
            // 立即连接打印机
            owner.connectPrinter();
        }
    }

    public ToggleResultListener(PrinterConfigFragment2 owner) {
        this.owner = owner;
    }
}
