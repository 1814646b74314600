/*
 * Shared cancel listener that does nothing, for dialogs that need a listener but no cancel action.
 */
package app.receipt.ui;

import android.content.DialogInterface;

public final class EmptyCancelListener implements DialogInterface.OnCancelListener {

    public static final EmptyCancelListener INSTANCE = new EmptyCancelListener();

    private EmptyCancelListener() {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }
}
