/*
 * Voice-input callback for CalendarQueryFragment: onRecognized reads the owner's searchEdit into a
 * local without passing it the text, and onDismiss has no body.
 */
package app.customer.ui;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import app.ui.dialog.VoiceInputDialog;

public class PopupDismissCallback implements VoiceInputDialog.VoiceResultCallback {
    public final CalendarQueryFragment owner;

    public PopupDismissCallback(CalendarQueryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRecognized(String text) {
        EditTextDelayOnChanged searchEdit = owner.searchEdit;
    }

    @Override
    public void onDismiss() {
    }

}
