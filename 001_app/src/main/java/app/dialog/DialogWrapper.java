/*
 * Shows an Android alert dialog from a Handler and lets another thread wait for its answer by
 * polling. DialogMessageHandler shows whichever of builder, dialogProvider or fallbackProvider is
 * set when it receives a message, and on one device type it also blocks the HOME key.
 * waitForResult blocks its caller until result leaves -1.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import app.config.AppConfig;
import app.config.DeviceType;
import app.ui.dialog.ConfirmDialogBuilder;
import app.ui.dialog.ListDialog;

public class DialogWrapper {
    public Context context;
    /**
     * -1 means no answer yet; waitForResult loops until another thread sets any other value.
     */
    public int result = -1;
    public String text = "";
    public CharSequence title = "";
    public int style = 0;
    public boolean cancelable = false;
    public AlertDialog.Builder builder;
    public ConfirmDialogBuilder dialogProvider;
    public ListDialog fallbackProvider = null;

    /**
     * Polls every 200 ms and keeps waiting after an interrupt. Called on the handler's looper
     * thread, it would block the message that shows the dialog.
     */
    public final void waitForResult() {
        while (result == -1) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public DialogWrapper(Context context) {
        this.context = context;
    }

    public class DialogMessageHandler extends Handler {
        public DialogMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AlertDialog _dialog;
            // The builder takes precedence, then dialogProvider; fallbackProvider is used only
            // when both are null, and throws if it is null too.
            if(builder != null) {
                _dialog = builder.show();
            } else if(dialogProvider != null){
                _dialog = dialogProvider.show();
            } else {
                _dialog = fallbackProvider.show();
            }
            if (AppConfig.getDeviceType() == DeviceType.H900) {
                // 0x80000000：让窗口接收HOME按键
                _dialog.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
                _dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN){
                            if(keyCode == KeyEvent.KEYCODE_HOME){
                                return true;//拦截HOME按键的按下事件
                            }}
                        // Other keys and key-up events get the dialog's default handling.
                        return false;
                    }
                });
            }
        }
    }
}
