/*
 * Drives a scanner through broadcasts. stop() registers a high-priority receiver for the scanner
 * service's result action. start3() broadcasts scanner-on and button-down, then arms a 4-second
 * timeout that calls stopScanning. The receiver stops scanning, aborts the ordered broadcast,
 * beeps and hands the scannerdata extra to the callback. Outside continuous mode, stopScanning
 * sends button-up and scanner-off and cancels the timer.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util2.UiHelper;

import java.util.Timer;
import java.util.TimerTask;

//广播扫描设备类，实现了接口扫描设备接口，发起扫描使用广播的形式
public class BroadcastScanDriver implements ScanDriver {

    /**
     * Static, so it is shared by all instances; only the read of active in start3 is taken under
     * it.
     */
    public static Object lock = new Object();// 类静态变量，可以进行状态控制
    /**
     * When true, stopScanning returns without broadcasting anything.
     */
    public boolean continuous = false;// 是否连续扫码
    public boolean active = false;//启动
    public Context context = CurrentApplication.getInstance();
    public ScanCallback callback;//扫描回调对象
    public Timer timer = null; //扫码定时器
    public IntentFilter filter;//意图过滤器


    //广播接收者匿名类对象
    public BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //当前作为广播接收者，对广播的处理代码

            //首先判断是否是指定的广播
            if(intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                BroadcastScanDriver.this.stopScanning();
                abortBroadcast();
                //获取到了intent中附带的信息
                String code = intent.getStringExtra("scannerdata");
                //播放一段声音
                UiHelper.playSound(R.raw.beep);
                //调用回调，传递code参数
                if (callback != null) {
                    callback.onScanned(code);
                }
            }
        }
    };

    public BroadcastScanDriver() {
        //（匹配哪些广播）
        this.filter = new IntentFilter("com.android.server.scannerservice.broadcast");
        this.filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    public final void stop() {
        //注册广播接收者
        //注册：将广播接收者与意图过滤器进行‘注册’联动
        context.registerReceiver(receiver, filter);
    }

    public void setListener(ScanCallback callback) {
        this.callback = callback;
    }
    //扫码方法，通过发送广播触发其他地方广播接收者对发送内容进行处理，进行开始扫码的接口
    public final void start3() {

        // In single mode, a second start3 while active is still true returns without re-sending.
        // Continuous mode clears active instead, so the timer task's check fails and it never
        // calls stopScanning.
        if (continuous) {
            active = false;
        } else {
            synchronized (lock) {
                if (active) return;
            }
            active = true;
        }

        //发送开始扫描
        //注意这句代码的语义，发送了一个意图，以及意图内携带的内容（action类型为com.android.server.scannerservice.onoff）
        context.sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 1));
        context.sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_DOWN"));

        // Only one timeout is kept: a pending one from an earlier start3 is cancelled before a new
        // 4000 ms one is armed.
        if (timer != null) timer.cancel();

        timer = new Timer();

        //启动的定时器，等待指定的事件之后会执行一个任务
        //即取消扫码
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (active) stopScanning();
            }
        }, 4000L);
    }

    public final boolean stopScanning() {

        if (continuous) return true;

        context.sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_UP"));
        //关闭扫码设备
        context.sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));

        receiver=null;
        filter=null;

        active = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        return true;
    }
}
