/*
 * Drives a scanner on a native serial port. The constructor opens port 0 at 9600 baud, powers the
 * scanner, turns the trigger off and starts a read thread. Each read is buffered and, when a
 * callback is set, posted without CR/LF to a main-looper handler. That handler beeps and calls the
 * callback. start3 turns the trigger on and arms a 3-second timer that turns it off.
 */
package app.scanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.scandemo.SerialPort;
import com.ixrilor.fenxiao.R;

import app.util2.FileUtils;
import app.util2.UiHelper;
import app.shared.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

//串口扫描设备
public class SerialScanner implements ScanDriver {
    public SerialPort serialPort;
    public InputStream inputStream;
    public SerialReadThread readThread;
    public boolean running = true;
    public StringBuffer buffer = new StringBuffer();
    public String pending;
    public Timer timer = null;
    public ScanCallback callback;
    public ScanMessageHandler handler = null;

    //优先加载应用目录下的驱动库，否则加载系统目录下的
    static{
        String libPath = "/data/data/com.ixrilor.fenxiao/lib/libdevapi.so";
        if (FileUtils.fileExists(libPath)) {
            System.load(libPath);
            System.load("/data/data/com.ixrilor.fenxiao/lib/libSerialPort.so");
            if (Logger.enabled) {
                Log.i("SerialPort", libPath);
            }
        } else {
            libPath = "/system/lib/libdevapi.so";
            System.load(libPath);
            System.load("/system/lib/libSerialPort.so");
            if (Logger.enabled) {
                Log.i("SerialPort", libPath);
            }
        }
    }

    //在串口扫描器里创建一个内部类，该类继承自Handler父类
    public class ScanMessageHandler extends Handler {
        public ScanMessageHandler(Looper mainLooper) {
            super(mainLooper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper; an exception from the callback is caught and printed rather
            // than reaching the looper.
            if(SerialScanner.this.callback != null)
            {
                try
                {
                    String code = msg.obj.toString();
                    UiHelper.playSound(R.raw.beep);
                    SerialScanner.this.callback.onScanned(code);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }


    public class SerialReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    // Each pass blocks in read for up to 512 bytes. The loop ends only when
                    // running turns false or inputStream is null.
                    byte[] buffer = new byte[512];
                    if (inputStream == null) return;
                    int size = inputStream.read(buffer);
                    if (size > 0) {
                        // Decodes only the bytes read. When a callback is set, the buffer is
                        // posted and cleared after every non-empty read, so one code split over
                        // two reads arrives as two parts. With no callback, the text keeps
                        // accumulating.
                        pending = new String(buffer,0,size,"GB2312");
                        SerialScanner.this.buffer.append(pending);
                        pending = null;
                        if(SerialScanner.this.buffer!=null && SerialScanner.this.buffer.length()!=0 &&
                        SerialScanner.this.callback!=null){
                            Message message= handler.obtainMessage();
                            message.obj=SerialScanner.this.buffer.toString().replace("\r","").replace("\n","");
                            message.sendToTarget();
                            SerialScanner.this.buffer.delete(0,SerialScanner.this.buffer.length());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void start3() {
        // A trigger already on is switched off before being switched on again.
        if (this.serialPort.trigerOn) this.serialPort.scanertrigeroff();
        this.serialPort.scanertrigeron();
        this.serialPort.trigerOn = true;

        // Repeated start3 calls keep only the newest 3000 ms timeout.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                serialPort.scanertrigeroff();
                timer = null;
            }
        };
        this.timer.schedule(task, 3000L);
    }
    @Override
    public void stop() {
    }
    @Override
    public void setListener(ScanCallback callback) {
        this.callback = callback;
    }
    /**
     * Hardware setup and the read thread start right in the constructor, so the driver reads as
     * soon as it exists; setListener only decides where codes go.
     */
    public SerialScanner() {
        try {
            serialPort = new SerialPort(0, 9600);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        serialPort.scanerpoweron();
        serialPort.scanertrigeroff();
        inputStream=serialPort.getInputStream();
        handler = new ScanMessageHandler(Looper.getMainLooper());
        readThread = new SerialReadThread();
        readThread.start();

    }
}
