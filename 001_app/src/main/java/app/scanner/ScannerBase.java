/*
 * Base for per-device scanners: each subclass constructor picks the ScanDriver and sink and sets
 * enabled. translateKey maps a device key value to the code the app acts on.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyEvent;

import app.config.DeviceType;

abstract public class ScannerBase {
    public Activity activity;
    public ScanDriver scanDevice;
    public ScannerDevice sink;
    public boolean enabled;

    public ScannerBase(Activity activity1){
        DeviceType.fromCode(0);
        enabled = false;
        activity = activity1;
    }

    abstract public int translateKey(int deviceKeyValue, KeyEvent event);
}
