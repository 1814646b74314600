/*
 * Android Handler that passes location results to a ResultListener: a message with what == 1
 * carries an Inner_3dMap_location in obj, which is handed to onResult.
 */
package app.soloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.autonavi.amap.mapcore.Inner_3dMap_location;

public final class ClientResultHandler extends Handler {
    public ResultListener listener = null;

    public ClientResultHandler(ResultListener listener) {
        this.listener = listener;
    }

    public ClientResultHandler(Looper looper, ResultListener listener) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored, and a null listener drops the result. Exceptions thrown
        // by the listener are logged, not rethrown.
        if (msg.what == 1) {
            try {
                if (this.listener != null) {
                    this.listener.onResult((Inner_3dMap_location)msg.obj);
                }
            } catch (Throwable th) {
                ErrorLogger.log(th, "ClientResultHandler", "RESULT_LOCATION_FINISH");
            }
        }
    }
}
