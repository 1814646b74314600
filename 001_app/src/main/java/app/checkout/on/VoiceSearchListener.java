package app.checkout.on;

import app.ui.dialog.VoiceInputDialog;

/**
 * Voice input of the delivery task list: the recognised words go into the customer search box,
 * which is shown first; nothing happens once the views are gone.
 */
public class VoiceSearchListener implements VoiceInputDialog.VoiceResultCallback {

    public final DeliveryOrderFragment owner;

    public VoiceSearchListener(DeliveryOrderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRecognized(String voiceText) {
        if (owner.searchInput != null) {
            owner.showSearchInput();
            owner.searchInput.setText(voiceText);
        }
    }

    @Override
    public void onDismiss() {
    }
}
