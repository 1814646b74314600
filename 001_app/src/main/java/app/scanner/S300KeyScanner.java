/*
 * Sets up a scanner backed by SimScanDriver with a CameraCapture sink, starting disabled. Key
 * codes pass through translateKey unchanged.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyEvent;

import app.config.DeviceType;

import java.util.ArrayList;

//s300扫描设备
public class S300KeyScanner extends ScannerBase {
    public S300KeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.S300;
        this.scanDevice = new SimScanDriver();
        this.sink = new CameraCapture();
        this.enabled = false;
        new ArrayList<>();
    }
    //无扫码键处理
    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        return deviceKeyValue;
    }
}
