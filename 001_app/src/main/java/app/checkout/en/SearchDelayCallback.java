/*
 * Passes speech-recognition results to the search fragment's handler as message 11. Results are
 * ignored while the fragment has no search field.
 */
package app.checkout.en;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

public class SearchDelayCallback implements VoiceInputDialog.VoiceResultCallback {
    public final SalesCartFragment owner;

    public SearchDelayCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRecognized(String result) {
        if (owner.searchEdit != null) {
            // Only the latest recognized text is handed on, after a short delay.
            owner.handler.removeMessages(11);
            Message msg = owner.handler.obtainMessage();
            msg.what = 11;
            msg.obj = result;
            // Pending 11 messages are removed first, so results that arrive within 200 ms of each
            // other collapse into the last one.
            owner.handler.sendMessageDelayed(msg, 200);
        }
    }
}
