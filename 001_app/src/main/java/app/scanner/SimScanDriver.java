/*
 * Drives a scanner through broadcasts. stop() registers a high-priority receiver for the
 * scan-result action, and start3 broadcasts the start action. The receiver aborts the ordered
 * broadcast, beeps and passes the value extra to the callback.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util2.UiHelper;

public class SimScanDriver implements ScanDriver {

    public ScanCallback callback;
    public Context context = CurrentApplication.getInstance();
    public BroadcastReceiver receiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting only affects ordered broadcasts. The priority set in the constructor puts
            // this receiver ahead of lower-priority ones.
            abortBroadcast();
            String data = intent.getStringExtra("value");
            UiHelper.playSound(R.raw.beep);
            if(callback != null)
            {
                callback.onScanned(data);
            }
        }
    };
    public IntentFilter filter;

    public SimScanDriver() {
        filter= new IntentFilter("com.sim.action.SIMSCAN");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    public final void stop() {
        context.registerReceiver(receiver, filter);
    }

    public void setListener(ScanCallback callback) {
        this.callback = callback;
    }

    public final void start3() {
        context.sendBroadcast(new Intent("com.sim.scanner.start"));
    }


}
