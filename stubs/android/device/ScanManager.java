// Stand-in for the Urovo PDA scanner SDK's android.device.ScanManager (a system service on the
// device). startDecode "reads" the code given by the system property "fenxiao.scan.code" and sends
// it as the device does: a broadcast with the decode action and the extras "barcode" (bytes),
// "length" and "barcode_string"; nothing is sent when the property is unset.
package android.device;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

public class ScanManager {
    public static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";
    public static final String BARCODE_STRING_TAG = "barcode_string";
    public static final int WEDGE_INTENT_ACTION_NAME_TAG = 200000;
    public static final int WEDGE_INTENT_DATA_STRING_TAG = 200002;

    private boolean open;
    private int outputMode;

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = false;
        return true;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == WEDGE_INTENT_ACTION_NAME_TAG) values[i] = ACTION_DECODE;
            else if (ids[i] == WEDGE_INTENT_DATA_STRING_TAG) values[i] = BARCODE_STRING_TAG;
            else values[i] = "";
        }
        return values;
    }

    public boolean startDecode() {
        String code = System.getProperty("fenxiao.scan.code");
        Context context = applicationContext();
        if (!open || code == null || code.isEmpty() || context == null) return false;
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent(ACTION_DECODE);
        intent.putExtra("barcode", bytes);
        intent.putExtra("length", bytes.length);
        intent.putExtra(BARCODE_STRING_TAG, code);
        context.sendBroadcast(intent);
        return true;
    }

    public boolean stopDecode() {
        return true;
    }

    /** The process's application, which the device service would broadcast to. */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
