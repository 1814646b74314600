/*
 * Drives a serial-port barcode reader through a DeviceController. stop() opens the port for
 * reader.model, sets the IO states and starts a poll thread. start3() raises the trigger and sets
 * dataReady. While dataReady is set, the poll thread's readData posts GBK-decoded text as message
 * 10. The handler then beeps, clears dataReady, releases the IO and gives the code to the
 * callback. stop() must run before start3(), because it creates the reader and handler that start3
 * and readData dereference.
 */
package app.scanner;

import android.os.Handler;
import android.os.Message;

import com.ixrilor.fenxiao.R;

import app.util2.UiHelper;
import app.device.DeviceController;

import java.io.UnsupportedEncodingException;

public class BarcodeDriver implements ScanDriver {
    public DeviceController reader = null;
    public boolean stopped = false;
    /**
     * Gate for readData. start3 sets it; stop() and the handler clear it. While it is false,
     * readData returns without touching the port.
     */
    public boolean dataReady = false;
    public ScanCallback callback;
    public Handler handler;

    @Override
    public void setListener(ScanCallback scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public void start3() {
        DeviceController reader = this.reader;
        // The static triggered flag lets only the first start3 after stop() set the IO state;
        // stop() resets it. Model 4 gets state 17, any other model 18.
        if (!DeviceController.triggered) {
            DeviceController.triggered = true;
            int model = reader.model;
            reader.scanner.SetIoState(model, model == 4 ? 17 : 18);
        }
        this.dataReady = true;
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.reader.releaseIo();
    }

    @Override
    public void stop() {
        if (this.reader == null)
            this.reader = new DeviceController();
        DeviceController reader = this.reader;
        //按设备型号打开串口
        switch (reader.model) {
            case 1:
                reader.scanner.open("/dev/ttyMT3", 9600, 8, 'N', 1);
                reader.scanner.SetIoState(reader.model, 17);
                break;
            case 2:
                reader.scanner.open("/dev/ttyMSM2", 9600, 8, 'N', 1);
                reader.scanner.SetIoState(reader.model, 17);
                break;
            case 3:
                reader.scanner.open("/dev/mttyS21", 9600, 8, 'N', 1);
                reader.scanner.SetIoState(reader.model, 17);
                break;
            case 4:
                reader.scanner.open("/dev/ttyMT0", 9600, 8, 'N', 1);
                reader.scanner.SetIoState(reader.model, 18);
                break;
        }
        DeviceController.triggered = false;
        reader.scanner.SetIoState(reader.model, 5);
        this.stopped = false;
        this.dataReady = false;
        //启动读取扫码数据线程
        this.handler = new DriverMessageHandler();
        new DriverPollThread().start();
    }

    public class DriverMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //10为扫码数据消息
            if (msg.what == 10) {
                // Concatenating with "" turns a null obj into the text "null" instead of throwing.
                String szData = "" + msg.obj;
                //发送beep提示
                UiHelper.playSound(R.raw.beep);
                /* 扫描结束，释放设备 */
                //设置扫码标志为false
                dataReady  = false;
                reader.releaseIo();
                if (callback != null)
                    callback.onScanned(szData);
            }
        }
    }

    public class DriverPollThread extends Thread {
        @Override
        public void run() {
            /*线程死循环读取数据*/
            while (stopped == false) {
                try {
                    Thread.sleep(50);
                    BarcodeDriver.readData(BarcodeDriver.this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the poll thread every 50 ms and returns at once unless dataReady is set and stop()
     * has created the handler. A read of only spaces still has length > 0, so it is posted as an
     * empty string after trim.
     */
    public static void readData(BarcodeDriver driver) {
        if (driver.dataReady == false || driver.handler == null) return;//如果没有开启扫描则不读数据
        String szData = null;
        byte[] bData = driver.reader.scanner.read();
        try {
            szData = new String(bData, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (szData.length() > 0) {
            Message msg = new Message();
            msg.what = 10;
            msg.obj = szData.trim();
            driver.handler.sendMessage(msg);
        }
    }
}
