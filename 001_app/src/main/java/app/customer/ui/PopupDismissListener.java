/*
 * Turns a recognized voice keyword into a delayed what=1 message, carrying the keyword, on the
 * owning CustomerTabFragment's handler. Any pending what=1 message is removed first, so results
 * arriving within 200 ms leave only the last. Nothing is sent while the search field is null.
 */
package app.customer.ui;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

public class PopupDismissListener implements VoiceInputDialog.VoiceResultCallback {

        public final CustomerTabFragment CustomerTabFragment;

        /**
         * Dismissal needs no handling here.
         */
        @Override
        public void onDismiss() {

        }

        @Override
        public void onRecognized(String keyword) {
            CustomerTabFragment None = CustomerTabFragment;
            if (None.searchEdit != null) {
                None.handler.removeMessages(1);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = keyword;
                CustomerTabFragment customerTab = CustomerTabFragment;
                customerTab.handler.sendMessageDelayed(msg, 200L);
            }
        }

        public PopupDismissListener(CustomerTabFragment sender) {
            this.CustomerTabFragment = sender;
        }
}
