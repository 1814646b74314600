/*
 * Sets up a scanner backed by BarcodeScanner with a CameraCapture sink, enabled at start. Key
 * codes pass through translateKey unchanged.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyEvent;

import app.config.DeviceType;

import java.util.ArrayList;

public class ZhiKeTongKeyScanner extends ScannerBase {
    public ZhiKeTongKeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.ZhiKeTong;
        this.scanDevice = new BarcodeScanner();
        this.sink = new CameraCapture();
        this.enabled = true;
        new ArrayList<>();
    }

    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        return deviceKeyValue;
    }
}
