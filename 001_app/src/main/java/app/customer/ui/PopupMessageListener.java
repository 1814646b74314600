/*
 * Passes recognized voice text to the search fragment. Any pending message 6 is dropped and a new
 * one carrying the text is posted after 200 ms, so only the latest result within that window
 * arrives. Nothing is sent while the search input is null.
 */
package app.customer.ui;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

public class PopupMessageListener implements VoiceInputDialog.VoiceResultCallback {
    public final ProductSearchFragment owner;

    public void onRecognized(String text) {
        if (this.owner.searchInput != null) {
            this.owner.handler.removeMessages(6);
            Message message = new Message();
            message.what = 6;
            message.obj = text;
            this.owner.handler.sendMessageDelayed(message, 200L);
        }
    }

    public void onDismiss() {
    }

    public PopupMessageListener(ProductSearchFragment activity) {
        this.owner = activity;
    }
}
