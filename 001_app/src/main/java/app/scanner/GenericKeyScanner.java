/*
 * Sets up a scanner whose driver is a MasterScanner over this activity, with a CameraCapture sink
 * and scanning enabled. Key codes pass through translateKey unchanged.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyEvent;

import app.config.DeviceType;

import java.util.ArrayList;

public class GenericKeyScanner extends ScannerBase {

    public GenericKeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.AndroidPhone;
        this.scanDevice = new MasterScanner(this);
        this.sink = new CameraCapture();
        this.enabled = true;
        new ArrayList<>();
    }

    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        return deviceKeyValue;
    }
}
