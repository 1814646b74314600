/*
 * Passes recognized speech into the owner's search field, opening the search first; dismissal is
 * ignored.
 */
package app.customer.ui;

import app.ui.dialog.VoiceInputDialog;

public class TextCallback implements VoiceInputDialog.VoiceResultCallback {
    public final StaffListFragment owner;

    public TextCallback(final StaffListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {}

    @Override
    public void onRecognized(final String search) {
        // Nothing happens when the owner has no search field bound.
        if (owner.searchEdit != null) {
            owner.showSearch();
            owner.searchEdit.setText(search);
        }
    }
}
