package app.scanner;

import android.os.Handler;
import android.os.Looper;

import com.lorreVan.barcodecontroll.BarcodeControll;

import java.io.UnsupportedEncodingException;

/**
 * 串口扫码头（BarcodeControll）的驱动：start3 触发一次扫描，读到的条码在主线程交给回调。
 */
public class BarcodeScanner implements ScanDriver {
    public BarcodeControll controll;
    public ScanCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void setListener(ScanCallback scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public void start3() {
        // The device is opened lazily on the first scan and kept open; stop() only stops scanning.
        if (controll == null) {
            controll = new BarcodeControll();
            controll.Barcode_open();
        }
        // A local copy, so the reader thread keeps this device even if controll is later replaced.
        final BarcodeControll device = controll;
        // Each start3 call starts its own reader thread, keeping the read off the main thread.
        new Thread(() -> {
            byte[] data = device.ReadBarcodeData();
            if (data == null || data.length == 0) {
                return;
            }
            String code;
            try {
                // Decoded as GBK; if that charset is unsupported, the platform default charset is
                // used.
                code = new String(data, "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                code = new String(data).trim();
            }
            if (code.isEmpty()) {
                return;
            }
            final String barcode = code;
            // The callback is read at delivery time on the main thread, so a listener replaced
            // meanwhile receives the code.
            handler.post(() -> {
                if (callback != null) {
                    callback.onScanned(barcode);
                }
            });
        }).start();
    }

    @Override
    public void stop() {
        if (controll != null) {
            controll.Barcode_StopScan();
        }
    }
}
