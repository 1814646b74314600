/*
 * Dismisses the cancelled dialog and clears the owning fragment's dialog field, so that the
 * fragment no longer holds a reference to the closed dialog.
 */
package app.customer.ui;

import android.content.DialogInterface;

public class CancelClearListener implements DialogInterface.OnCancelListener {
    public final RedFlushFragment2 owner;

    public CancelClearListener(RedFlushFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        owner.dialog = null;
    }
}
