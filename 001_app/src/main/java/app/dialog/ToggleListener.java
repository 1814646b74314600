/*
 * Copies the confirm dialog's checkbox state into the shared DialogWrapper's result: checked gives
 * 1, unchecked gives 0.
 */
package app.dialog;

import app.ui.dialog.ConfirmDialog;

public class ToggleListener implements ConfirmDialog.ConfirmListener {
    public final DialogWrapper state;

    public ToggleListener(DialogWrapper state) {
        this.state = state;
    }

    @Override
    public void onConfirm(boolean checked) {
        state.result = checked ? 1 : 0;
    }

}
