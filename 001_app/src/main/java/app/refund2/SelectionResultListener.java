/*
 * Puts a voice-recognition result into the owning fragment's search field, after switching the
 * fragment to search mode; dismissal does nothing.
 */
package app.refund2;

import app.ui.dialog.VoiceInputDialog;

/**
 * 语音选择结果监听
 */
public class SelectionResultListener implements VoiceInputDialog.VoiceResultCallback {

    public final SalesOrderFragment owner;

    public SelectionResultListener(SalesOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRecognized(String result) {
        // The result is dropped when the search input is not bound.
        if (owner.searchInput != null) {
            owner.showSearchMode();
            owner.searchInput.setText(result);
        }
    }

    @Override
    public void onDismiss() {
    }
}
