/*
 * Sets up a scanner backed by the serial-port driver with a CameraCapture sink, enabled at start.
 * It registers a receiver for FUN_KEY broadcasts on the activity that replays each key-down as
 * onKeyDown on a MainActivity. translateKey reports HOME, F3 and F4 as the Scanner code.
 */
package app.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import app.config.DeviceType;
import app.main.MainActivity;

import java.util.ArrayList;

public class FunKeyScanner extends ScannerBase {
    public FunKeyReceiver receiver = null;

    public FunKeyScanner(Activity activity1) {
        super(activity1);
        activity.getWindow().addFlags(Integer.MIN_VALUE);
        DeviceType deviceType = DeviceType.H900;
        this.scanDevice = new SerialScanner();
        this.sink = new CameraCapture();
        this.enabled = true;
        //注册广播接收
        this.receiver = new FunKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.FUN_KEY");
        activity.registerReceiver(receiver, filter);
        new ArrayList<>();
    }

    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        return (deviceKeyValue == KeyEvent.KEYCODE_HOME || deviceKeyValue == KeyEvent.KEYCODE_F3 || deviceKeyValue == KeyEvent.KEYCODE_F4) ?
                KeyCodeMap.Scanner.code : deviceKeyValue;
    }

    public class FunKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int keyCode = intent.getIntExtra("keycode", 0);
            boolean keyDown = intent.getBooleanExtra("keydown", false);

            // Forwarded only when the receiving context is a MainActivity and the keydown extra is
            // true. Key-up broadcasts, and a missing keydown extra (default false), are only
            // logged. A missing keycode defaults to 0.
            if(context instanceof MainActivity) {
                 if(keyDown) {
                    MainActivity activity  = (MainActivity) context;
                    activity.onKeyDown(keyCode,new KeyEvent(KeyEvent.ACTION_DOWN,keyCode));
                }
            }

            Log.i("ServiceDemo", "receiver:keycode=" + keyCode + "keydown=" + keyDown);
        }
    }
}
