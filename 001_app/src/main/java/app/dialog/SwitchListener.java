/*
 * Stores a confirm dialog's checked state in the shared DialogWrapper, as result 1 when checked
 * and 0 when not.
 */
package app.dialog;

import app.ui.dialog.ConfirmDialog;

public class SwitchListener implements ConfirmDialog.ConfirmListener {
    public final DialogWrapper state;

    public SwitchListener(DialogWrapper state) {
        this.state = state;
    }

    @Override
    public void onConfirm(boolean checked) {
        state.result = checked ? 1 : 0;
    }
}
