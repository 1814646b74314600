/*
 * Confirm-dialog callback that returns focus to the host's beginAmountInput field after the dialog
 * closes, whatever the user answered.
 */
package app.ui.list;

import app.ui.dialog.ConfirmDialog;

public class FocusRequestCallback implements ConfirmDialog.ConfirmListener {
    public final AmountSummaryView host;

    public FocusRequestCallback(AmountSummaryView host) {
        this.host = host;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        host.beginAmountInput.requestFocus();
    }
}
