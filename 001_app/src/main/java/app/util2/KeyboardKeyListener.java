/*
 * Maps hardware keys for an EditText used with NumberKeyboard: digit keys replace the selection
 * and append the digit, star and pound are resent as period and minus, and other keys go to
 * default handling.
 */
package app.util2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.util.bind.ValueHelper;

public class KeyboardKeyListener implements View.OnKeyListener{
    public final NumberKeyboard keyboard;
    public final EditText editText;

    public KeyboardKeyListener(NumberKeyboard keyboard, EditText editText) {
        this.keyboard = keyboard;
        this.editText = editText;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Digits are consumed on both down and up so the default handler never inserts them again;
        // KEYCODE_7 minus KEYCODE_0 gives 7, appended at the end of the text.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                NumberKeyboard.deleteSelection(keyboard, editText, editText.getSelectionStart());
                editText.append(ValueHelper.newBuilder("").append(keyCode - KeyEvent.KEYCODE_0).toString());
            }
            return true;
        }

        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            int sendKeyCode = -1;
            if (keyCode == KeyEvent.KEYCODE_STAR) {
                sendKeyCode = KeyEvent.KEYCODE_PERIOD;
            } else if (keyCode == KeyEvent.KEYCODE_POUND) {
                sendKeyCode = KeyEvent.KEYCODE_MINUS;
            } else {
                return false;
            }

            // Resent from a background thread by KeySender after a short delay.
            NumberKeyboard.KeySender.sendKey(sendKeyCode);
            return true;
        }
        return false;
    }
}
