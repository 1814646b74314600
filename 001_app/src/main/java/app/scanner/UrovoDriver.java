/*
 * Drives a scanner through the platform ScanManager. The constructor opens the scanner, switches
 * output mode to 0 and registers the result receiver, so results arrive as soon as the driver
 * exists. start3 stops any running decode, waits 100 ms on the calling thread and starts a new
 * one; stop does nothing.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;

import com.ixrilor.fenxiao.application.CurrentApplication;

/**
 * 优乐的扫码设备操作
 */
public class UrovoDriver implements ScanDriver {
    public ScanCallback callback;
    public Context context = CurrentApplication.getInstance();

    /**
     * 用来控制扫码
     */
    public ScanManager scanManager;

    /**
     * 接收扫码结果的广播接收者
     */
    public BroadcastReceiver receiver;

    /**
     * 用来对广播action过滤，
     */
    public IntentFilter filter;


    public UrovoDriver() {
        scanManager = new ScanManager();
        // 打开扫码设备
        scanManager.openScanner();
        //切换输出模式
        scanManager.switchOutputMode(0);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //获取到条码信息与长度
                byte[] barcode = intent.getByteArrayExtra("barcode");
                // Only the first length bytes are decoded, with the platform default charset. A
                // length larger than the array makes the String constructor throw.
                int barcodelen = intent.getIntExtra("length", 0);

                String data = new String(barcode, 0, barcodelen);

                if (callback != null) callback.onScanned(data);
            }
        };

        // 注册接收扫码结果的广播
        filter = new IntentFilter();
        int[] idbuf = new int[]{200000, 200002};
        String[] value_buf = scanManager.getParameterString(idbuf);
        // The action comes from the value returned for parameter 200000 when it is non-null and
        // non-empty; otherwise ACTION_DECODE_DATA is used. The value for the second id is not
        // read.
        if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
            filter.addAction(value_buf[0]);
        } else {
            filter.addAction("android.intent.ACTION_DECODE_DATA");
        }
        this.context.registerReceiver(this.receiver, filter);
    }

    @Override
    public final void stop() {

    }

    @Override
    public void setListener(ScanCallback scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public final void start3() {
        //先停止后开始扫码
        scanManager.stopDecode();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanManager.startDecode();
    }
}
