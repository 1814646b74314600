/*
 * Forwards recognized voice text to the fragment's handler as a message delayed by 200 ms.
 */
package app.cargo.ui;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

public class DelayedSearchListener implements VoiceInputDialog.VoiceResultCallback {
    public final CarOrderFragment activity;

    public DelayedSearchListener(CarOrderFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onRecognized(String text) {
        if (activity.searchEdit != null) {
            // Cancels a still-pending what 1 message, so two results within 200 ms deliver only
            // the later text.
            activity.handler.removeMessages(1);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = text;
            activity.handler.sendMessageDelayed(msg, 200L);
        }
    }
}
