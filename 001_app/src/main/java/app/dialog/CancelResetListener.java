/*
 * Handles cancellation by dismissing the dialog and setting the shared DialogWrapper's result to
 * 0, as opposed to the 1 a button click records.
 */
package app.dialog;

import android.content.DialogInterface;

public class CancelResetListener implements DialogInterface.OnCancelListener {
    public final DialogWrapper state;

    public CancelResetListener(DialogWrapper state) {
        this.state = state;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        state.result = 0;
    }
}
