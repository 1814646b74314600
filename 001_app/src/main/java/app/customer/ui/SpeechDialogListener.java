/*
 * Voice-input callback for SearchFragment: closing the dialog puts the gray mic bitmap back on
 * micIcon, and a non-empty recognized text replaces the keyword input, while an empty one leaves
 * it unchanged.
 */
package app.customer.ui;

import android.graphics.BitmapFactory;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.VoiceInputDialog;

public class SpeechDialogListener implements VoiceInputDialog.VoiceResultCallback {
  public final SearchFragment host;

  public SpeechDialogListener(final SearchFragment host) {
    this.host = host;
  }

  @Override
  public void onDismiss() {
    this.host.micIcon.setImageBitmap(BitmapFactory.decodeResource(this.host.getResources(), R.drawable.speech_mic_gray));
  }

  @Override
  public void onRecognized(final String text) {
    if (text.length() != 0) {
      this.host.keywordInput.setText(text);
    }
  }
}
