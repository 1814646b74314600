/*
 * Places an on-screen number keyboard into the activity's llCustomerKeybaord container and applies
 * its keys to whichever enabled EditText has focus. The constructor inflates the layout, attaches
 * the keyboard definition and listener, and keeps the system keyboard hidden; onKey then edits the
 * text, moves the cursor or focus, or sends Enter through KeySender. deleteSelection is shared
 * with KeyboardKeyListener, and hide collapses only the keyboard view.
 */
package app.util2;

import android.app.Activity;
import android.app.Instrumentation;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import java.lang.reflect.Method;

public class NumberKeyboard {
    public KeyboardView keyboardView;
    public Keyboard keyboard;
    public Activity activity;
    public String inputBuffer = "";
    public View keyboardRoot = null;
    public LinearLayout container = null;

    /**
     * Code of the last key handled by onKey, stored before the key is acted on.
     */
    public int lastKeyCode;
    public KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener(){

        public void onKey(int primaryCode, int[] keyCodes) {

            // Keys are ignored unless focus is on an enabled EditText.
            View focusV = activity.getWindow().getCurrentFocus();
            if (!(focusV instanceof EditText)) {
                return;
            }
            if (!focusV.isEnabled()) {
                return;
            }
            EditText input = (EditText) focusV;
            Editable editable = input.getText();
            int start = input.getSelectionStart();

            lastKeyCode = primaryCode;


            if (primaryCode == Keyboard.KEYCODE_DONE) {
                // Done becomes a real Enter key event, injected from another thread.
                KeySender.sendKey(KeyEvent.KEYCODE_ENTER);
            }
            else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hide();
            }
            else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Delete removes the selection if there is one, otherwise the character before the
                // cursor; at position 0 with no selection nothing happens.
                if (deleteSelection(NumberKeyboard.this, input, start)){
                }
                else if (editable != null && start > 0)
                    editable.delete(start - 1, start);
            } else if (primaryCode == 55006) {
                if (editable != null)
                    editable.clear();
            } else if (primaryCode == 55002) {
                if (start <= 0) {
                    return;
                }
                // Cursor moves stop at the ends: left is ignored at 0, right at the text length.
                input.setSelection(start - 1);
            } else if (primaryCode == 55003) {
                if (start >= input.length()) {
                    return;
                }
                input.setSelection(start + 1);
            } else if (primaryCode == 55001) {
                input.setSelection(0);
            } else if (primaryCode == 55004) {
                input.setSelection(input.length());
            } else if (primaryCode == 55000) {
                // Focus moves only to an enabled neighbour found by focusSearch; otherwise the key
                // does nothing.
                View previousView = input.focusSearch(View.FOCUS_BACKWARD);

                if (previousView == null) {
                    return;
                }
                if (!previousView.isEnabled()) {
                    return;
                }
                previousView.requestFocus();
            } else if (primaryCode == 55005) {
                View nextView = input.focusSearch(View.FOCUS_FORWARD);

                if (nextView == null) {
                    return;
                }
                if (!nextView.isEnabled()) {
                    return;
                }
                nextView.requestFocus();
            } else {
                deleteSelection(NumberKeyboard.this, input, start);
                // Any other code clears the selection and inserts that character at the cursor, so
                // 49 inserts "1", while 55007 inserts "." instead.
                String character = Character.toString((char) primaryCode);
                if (primaryCode == 55007)
                    character = ".";
                editable.insert(start, character);
            }
        }
        public void onText(CharSequence text) {
        }
        public void swipeLeft() {
        }
        public void swipeRight() {
        }
        public void swipeDown() {
        }
        public void swipeUp() {
        }
        public void onPress(int arg0) {
        }
        public void onRelease(int primaryCode) {
        }
    };

    public NumberKeyboard(Activity activity) {
        this.activity = activity;
        //init
        LayoutInflater mInflater = activity.getLayoutInflater();
        // Inflated without a parent and added to the container, so the activity layout must
        // contain that LinearLayout for addView to work.
        keyboardRoot = mInflater.inflate(R.layout.keyboard_layout, null);
        container = (LinearLayout) activity.findViewById(R.id.llCustomerKeybaord);
        container.addView(keyboardRoot);

        keyboard = new Keyboard(activity, R.xml.keyboard_number);
        keyboardView = (KeyboardView)keyboardRoot.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        keyboardView.setOnKeyboardActionListener(keyListener);

        // Keeps the window's soft keyboard hidden so it does not cover this one.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public static boolean deleteSelection(NumberKeyboard keyboard, EditText editText, int start)
    {
        int end = editText.getSelectionEnd();
        Editable editable = editText.getText();
        // subSequence needs start not after the selection end; an empty range means nothing is
        // selected.
        String selectedText = editable.subSequence(start, end).toString();
        // 判斷是有選中的文字
        if (!selectedText.isEmpty())
        {
            editable.replace(start, end, "");
            return true;
        }
        return false;
    }

    public static class KeySender implements Runnable{
        public int keyCode = -1;
        public java.lang.Object lock = new Object();

        /**
         * Each key gets its own thread, since Instrumentation's sync key methods may not be called
         * on the main thread.
         */
        public static void sendKey(int keyCode) {
            new Thread(new KeySender(keyCode)).start();
        }

        public KeySender(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            try {
                // The 100 ms pause comes before the key is injected; failures are only logged.
                Thread.sleep(100);
                synchronized (lock) {
                    new Instrumentation().sendCharacterSync(keyCode);
                }
            } catch (Exception e) {
                Log.e("KeyboardUtil", e.getMessage() );
            }
        }
    }

    public void hide() {
        // Hides only the keyboard view; the container stays in the layout.
        if (keyboardView.getVisibility() == View.VISIBLE)
            keyboardView.setVisibility(View.GONE);
    }


    public void setSoftInputEnabled(EditText edit, boolean enabled) {
        // From Lollipop the public setter is used; older versions also force the window's soft
        // input hidden and try two method names by reflection, each failure printed and skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edit.setShowSoftInputOnFocus(enabled);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Method method = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(edit, enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(edit, enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Hides the number keyboard and the system keyboard of the view. */
    public void hideKeyboard(View view) {
        hide();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // The system keyboard is dismissed only when a view is given to supply the window token.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Same as {@link NumberKeyboard#hide}. */
    public void hideKeyboard() {
        hide();
    }
}
