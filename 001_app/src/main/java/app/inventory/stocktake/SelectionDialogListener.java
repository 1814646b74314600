/*
 * Puts recognized voice text into the owning fragment's search field after showing the search
 * input; dismissing the dialog does nothing.
 */
package app.inventory.stocktake;

import app.ui.dialog.VoiceInputDialog;

public class SelectionDialogListener implements VoiceInputDialog.VoiceResultCallback {
    public final RedFlushOrderFragment owner;

    public SelectionDialogListener(RedFlushOrderFragment fragment)
    {
        this.owner=fragment;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onRecognized(String msg) {
        // With no search field, the recognized text is dropped.
        if (owner.searchEdit != null){

            owner.showSearchInput();

            owner.searchEdit.setText(msg);

        }
    }
}
