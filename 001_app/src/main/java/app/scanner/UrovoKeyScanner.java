/*
 * Sets up a scanner backed by the ScanManager driver with a CameraCapture sink, enabled at start.
 * translateKey logs each key and maps it by hardware scan code.
 */
package app.scanner;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

import app.config.DeviceType;
import app.util.bind.ValueHelper;

import java.util.ArrayList;

//优乐的扫码数据接口
public class UrovoKeyScanner extends ScannerBase {
    public String tag = UrovoKeyScanner.class.getSimpleName();
    public UrovoKeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.Urovo;
        this.scanDevice = new UrovoDriver();
        this.sink = new CameraCapture();
        this.enabled = true;
        new ArrayList<>();
    }

    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        Log.d(tag, "ConvertKey: deviceKeyValue" + deviceKeyValue);
        Log.d(tag, ValueHelper.newInstance("ConvertKey event").append(event.toString()).toString());
        int scanCode = event.getScanCode();
        // For example, scan code 249 or 261 returns the Scanner code 125 whatever the key code is;
        // any other scan code returns deviceKeyValue.
        return (scanCode == 249 || scanCode == 261 ) ? KeyCodeMap.Scanner.code : deviceKeyValue;
    }
}
