/*
 * Hands a recognized voice result to the stock fragment's handler as message 1, delivered after
 * 200 ms, but only while searchEdit exists; dismissing the dialog does nothing.
 */
package app.customer.ui;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

public class DelayedMessageListener implements VoiceInputDialog.VoiceResultCallback {

    public final StockFragment host;

    public DelayedMessageListener(StockFragment stockFragment) {
        this.host = stockFragment;
    }

    @Override
    public void onRecognized(String result) {
        StockFragment fragment = this.host;
        if (fragment.searchEdit != null) {
            // Removing any queued message 1 first means results that arrive within 200 ms of each
            // other collapse to the latest one.
            fragment.handler.removeMessages(1);
            Message message = new Message();
            message.what = 1;
            message.obj = result;
            this.host.handler.sendMessageDelayed(message, 200);
        }
    }

    @Override
    public void onDismiss() {
    }
}
