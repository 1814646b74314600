/*
 * Calls hideAgreement on the ReturnFragment given at construction whenever the dialog it is
 * attached to is cancelled.
 */
package app.receipt.ui;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialog) {
        target.hideAgreement();
    }

    public final ReturnFragment target;

    public CancelDialogListener(ReturnFragment target) {
        this.target = target;
    }
}
