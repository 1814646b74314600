/*
 * Puts recognized voice text into the SalesFragment search box, opening the search view first;
 * dismissing the dialog does nothing.
 */
package app.checkout.on;

import app.ui.dialog.VoiceInputDialog;

public class InputDialogCallback implements VoiceInputDialog.VoiceResultCallback {

    public final SalesFragment owner;

    @Override
    public void onRecognized(String voiceText) {
        // Ignored when searchEdit is not bound.
        if (owner.searchEdit != null) {
            owner.showSearch();
            owner.searchEdit.setText(voiceText);
        }
    }

    @Override
    public void onDismiss() {

    }

    public InputDialogCallback(SalesFragment owner) {
        this.owner = owner;
    }
}
