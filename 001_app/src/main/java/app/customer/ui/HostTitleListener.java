/*
 * Voice-recognition callback that, when the host fragment has a search field, opens the search box
 * and fills it with the recognized text; dismissal does nothing.
 */
package app.customer.ui;

import app.ui.dialog.VoiceInputDialog;

public class HostTitleListener implements VoiceInputDialog.VoiceResultCallback {
    public final RefreshFragment host;

    public HostTitleListener(RefreshFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void onRecognized(String result) {
        if (host.searchEdit != null) {
            host.showSearchBox();
            host.searchEdit.setText(result);
        }
    }

    @Override
    public void onDismiss() {
    }
}
