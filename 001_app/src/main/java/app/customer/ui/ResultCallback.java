/*
 * Reloads the owning RedFlushFragment2's data through its static loadDataAsync when the confirm
 * dialog reports true; a false result does nothing.
 */
package app.customer.ui;

import app.ui.dialog.ConfirmDialog;

public class ResultCallback implements ConfirmDialog.ConfirmListener {
    public final RedFlushFragment2 owner;

    public ResultCallback(RedFlushFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm)
            RedFlushFragment2.loadDataAsync(owner);
    }
}
