/*
 * When the login dialog is cancelled, marks the owning LoginFragment's login as aborted, then
 * disconnects its socket client and clears it if one is set.
 */
package app.customer.ui;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final LoginFragment owner;

    public DialogCancelListener(LoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.loginAborted = true;
        if (owner.socketClient != null) {
            owner.socketClient.disconnect();
            owner.socketClient = null;
        }
    }
}
