/*
 * Passes voice recognition results to an SfkListFragment: recognised text opens and fills its
 * search box, and dismissal does nothing.
 */
package app.receipt.ui;

import app.ui.dialog.VoiceInputDialog;

public class VoiceResultListener implements VoiceInputDialog.VoiceResultCallback {
    @Override
    public void onRecognized(String text) {
        if (fragment.searchEdit != null) {
            fragment.showSearchBox();
            fragment.searchEdit.setText(text);
        }
    }

    @Override
    public void onDismiss() {
    }

    public final SfkListFragment fragment;

    public VoiceResultListener(SfkListFragment fragment) {
        this.fragment = fragment;
    }
}
