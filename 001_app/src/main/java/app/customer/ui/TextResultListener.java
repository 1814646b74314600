/*
 * Feeds voice-recognition results into the owning sales summary fragment by revealing its search
 * box and putting the recognized text into it; dismissing the dialog does nothing.
 */
package app.customer.ui;

import app.ui.dialog.VoiceInputDialog;

public class TextResultListener implements VoiceInputDialog.VoiceResultCallback {

    public final SalesSummaryFragment owner;

    public TextResultListener(SalesSummaryFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onRecognized(String msg) {
        // Without a search field the result is discarded, and showSearch is not called.
        if (this.owner.searchEdit != null) {
            this.owner.showSearch();
            this.owner.searchEdit.setText(msg);
        }
    }

    @Override
    public void onDismiss() {

    }
}
