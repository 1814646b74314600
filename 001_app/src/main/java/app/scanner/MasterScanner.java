/*
 * Scans inside the host activity. start3 pushes a new ScanSession as a fragment. When the session
 * reports a code, MasterUiTask pops the fragment on the UI thread and the code goes to the
 * listener. activity and scanSession are static, so every instance uses the most recently
 * constructed one's activity.
 */
package app.scanner;

import com.ixrilor.fenxiao.activity.FrmMaster_;

import app.scan.ScanSession;

/** 用来控制主机扫码类
 *
 *
 */
public class MasterScanner implements ScanDriver {

    public static FrmMaster_ activity;
    public ScanDriver.ScanCallback listener;
    public static ScanSession scanSession;

    //构造方法传入扫码器，取其Activity
    public MasterScanner(ScannerBase parent) {
        // Throws ClassCastException unless the parent's activity is an FrmMaster_.
        activity = (FrmMaster_) parent.activity;

    }

    @Override
    public void setListener(ScanCallback listener) {
        this.listener = listener;
    }

    //扫码方法
    @Override
    public void start3() {
        scanSession = ScanSession.newInstance();
        scanSession.listener = new ScanCallback(){
            @Override
            public void onScanned(String data){
                activity.runOnUiThread(new MasterUiTask(MasterScanner.this));
                if(listener!=null){
                    listener.onScanned(data);
                }
            }
        };
        activity.pushFragment(scanSession,false);
    }

    @Override
    public void stop() {

    }
}
