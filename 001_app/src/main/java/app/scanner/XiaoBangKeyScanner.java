/*
 * Sets up a scanner backed by BroadcastScanDriver with a CameraCapture sink, starting disabled.
 * translateKey reports scan codes 249 and 261 as the Scanner code.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.config.DeviceType;
import com.ixrilor.fenxiao.application.CurrentApplication;

import java.util.ArrayList;

public class XiaoBangKeyScanner extends ScannerBase {
    public Context context = CurrentApplication.getInstance();
    public XiaoBangKeyScanner(Activity activity1) {
        super(activity1);
        DeviceType deviceType = DeviceType.XiaoBang;
        this.scanDevice = new BroadcastScanDriver();
        this.sink = new CameraCapture();
        this.enabled = false;
        // Sends the same button-up and scanner-off broadcasts that stopScanning sends, so the
        // scanner service starts from that state before any start3.
        this.context.sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_UP"));
        this.context.sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));
        new ArrayList<>();
    }



    @Override
    public int translateKey(int deviceKeyValue, KeyEvent event) {
        int scanCode = event.getScanCode();
        switch (scanCode) {
            case 249:
                return KeyCodeMap.Scanner.code;
            case 261:
                return KeyCodeMap.Scanner.code;
            default:
                return deviceKeyValue;
        }
    }
}
