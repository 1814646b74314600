/*
 * Handles voice input results: recognized text opens the search box and replaces
 * owner.searchInput's text, and is skipped while that input is null; dismissing does nothing.
 */
package app.order.calculate;

import app.ui.dialog.VoiceInputDialog;

public class DismissTextListener implements VoiceInputDialog.VoiceResultCallback {
    public final ProductSelectionFragment owner;
    public DismissTextListener(ProductSelectionFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onRecognized(String text) {
        if (null != owner.searchInput) {
            owner.showSearchBox();
            owner.searchInput.setText(text);
        }
    }
}
