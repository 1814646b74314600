/*
 * Passes voice-recognized text into the return-order fragment's search: it expands the search
 * first, then sets the text. Dismissing the dialog does nothing.
 */
package app.customer.ui;

import app.ui.dialog.VoiceInputDialog;

public class StatusDialogListener implements VoiceInputDialog.VoiceResultCallback {
        public final ReturnOrderFragment fragment;

        public StatusDialogListener(final ReturnOrderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRecognized(String recognizedText) {
            fragment.expandSearch();
            fragment.searchEdit.setText(recognizedText);
        }

        @Override
        public void onDismiss() {

        }
    }
