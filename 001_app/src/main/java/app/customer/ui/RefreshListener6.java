/*
 * When the user confirms the dialog, this listener reloads the held RedFlushFragment2's data
 * through its static loadDataAsync; a cancel does nothing.
 */
package app.customer.ui;

import app.ui.dialog.ConfirmDialog;

public class RefreshListener6 implements ConfirmDialog.ConfirmListener {
    public final RedFlushFragment2 fragment;

    @Override
    public void onConfirm(boolean isConfirmed) {
        if (isConfirmed) {
            RedFlushFragment2.loadDataAsync(this.fragment);
        }
    }

    public RefreshListener6(RedFlushFragment2 redFlushFragment2) {
        this.fragment = redFlushFragment2;
    }
}
