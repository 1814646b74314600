/*
 * Sets up a scanner backed by BarcodeDriver with a CameraCapture sink, starting disabled.
 * translateKey reports F9, F10 and F11 as the Scanner code (125) and passes every other key
 * through.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyEvent;

import app.config.DeviceType;

import java.util.ArrayList;

public class Idata95KeyScanner extends ScannerBase {
    public Idata95KeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.Idata95;
        this.scanDevice = new BarcodeDriver();
        this.sink = new CameraCapture();
        this.enabled = false;
        new ArrayList<>();
    }

    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        switch (deviceKeyValue){
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
                return KeyCodeMap.Scanner.code;
            default:
                return deviceKeyValue;
        }
    }
}
