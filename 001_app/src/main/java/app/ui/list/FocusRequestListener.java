/*
 * Moves focus back to the owner's end amount input whenever the confirm dialog reports a result,
 * whether confirmed or not.
 */
package app.ui.list;

import app.ui.dialog.ConfirmDialog;

public class FocusRequestListener implements ConfirmDialog.ConfirmListener {
    public final AmountSummaryView owner;

    public FocusRequestListener(AmountSummaryView owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean confirm) {
        owner.endAmountInput.requestFocus();
    }
}
